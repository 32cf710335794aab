/*
 * Settings screen that switches the app language between English and Arabic and lets the user
 * delete their account. onCreateView binds the views and marks the current language.
 * onActivityCreated then gets SettingsViewModel, requests languages when a token is stored, and
 * wires up the delete flow. Deletion passes from the button to the confirmation dialog, then to
 * the listener and the view model call, and finally to a LiveData result that logs out through the
 * host activity.
 */
package com.obvavio.trucktracking.ui.settings

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.obvavio.trucktracking.MainActivity
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.SplashActivity
import com.obvavio.trucktracking.UIApplication
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.viewModel.SettingsViewModel

import java.util.Locale

class SettingsFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var titleTextView: TextView
    private lateinit var englishTextView: TextView
    private lateinit var arabicTextView: TextView
    private lateinit var appVersionTextView: TextView
    private lateinit var rightsTextView: TextView

    private lateinit var deleteAccountBtn: AppCompatButton

    private lateinit var settingsViewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        titleTextView = view.findViewById(R.id.titleTextView)
        titleTextView.typeface = UIApplication.defaultTypeFace

        englishTextView = view.findViewById(R.id.englishTextView)
        englishTextView.typeface = UIApplication.defaultTypeFace
        englishTextView.setOnClickListener {
            setLocale("en")
        }

        arabicTextView = view.findViewById(R.id.arabicTextView)
        arabicTextView.typeface = UIApplication.defaultTypeFace
        arabicTextView.setOnClickListener {
            setLocale("ar")
        }

        //Selected Language Mark
        val drawable = requireContext().resources.getDrawable(R.drawable.check_blue, null)
        // The current language gets the check icon and blue text, and the other gets grey text.
        // The icon goes on the right for English and on the left for Arabic. Any locale other than
        // en or ar leaves both entries unmarked.
        when (resources.configuration.locale.language) {
            "en" -> {
                englishTextView.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, drawable, null
                )

                arabicTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                arabicTextView.setTextColor(resources.getColor(R.color.colorGrey))

                englishTextView.setTextColor(resources.getColor(R.color.colorBlue))


            }

            "ar" -> {

                englishTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

                arabicTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

                arabicTextView.setTextColor(resources.getColor(R.color.colorBlue))

                englishTextView.setTextColor(resources.getColor(R.color.colorGrey))

            }
        }

        appVersionTextView = view.findViewById(R.id.appVersionTextView)
        appVersionTextView.typeface = UIApplication.defaultTypeFace
        appVersionTextView.text = "1.2.0"

        rightsTextView = view.findViewById(R.id.rightsTextView)
        rightsTextView.typeface = UIApplication.defaultTypeFace

        deleteAccountBtn = view.findViewById(R.id.btnDeleteAccount)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Passing this scopes the view model to the fragment, so it is not shared with the
        // activity.
        settingsViewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)

        context?.let {
            // With no stored token the language request is skipped, but the delete button is still
            // wired below.
            val token = GlobalVariable.getToken(it)
            if (token != null) {
                settingsViewModel.getLanguagesRequest(token)
            }
        }

        settingsViewModel.languageListLiveData.observe(viewLifecycleOwner, Observer {
            // The language list is not used here
        })

        // Only a true value logs out; false or null is ignored. Both observers are bound to the
        // view lifecycle, so they stop when the view is destroyed.
        settingsViewModel.deleteAccountLiveData.observe(viewLifecycleOwner, Observer { ok ->
            if (ok == true) {
                // clear local state and go back to login
                clearAndReturnToLogin()
            }
        })

        deleteAccountBtn.setOnClickListener {
            confirmDeleteAccount()
        }
        (childFragmentManager.findFragmentByTag("deleteAccountDialog") as? DeleteAccountDialog)?.listener = deleteAccountListener


    }

    interface OnFragmentInteractionListener

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) = SettingsFragment()
    }

    /**
     * Overwrites the locale in the shared Resources configuration, so for example "ar" takes
     * effect for later lookups. The choice is stored under "SetLanguage" with a synchronous commit
     * before the activity restarts.
     */
    private fun setLocale(lang: String) {
        val myLocale = Locale(lang)
        val res: Resources = resources
        val dm: DisplayMetrics = res.displayMetrics
        val conf: Configuration = res.configuration
        conf.locale = myLocale
        res.updateConfiguration(conf, dm)
        //Writing Language into PreferenceManager
        context?.let { GlobalVariable.getSharedPreferenceEditable(it).putString("SetLanguage", lang).commit() }

        // Finishing the current activity and starting SplashActivity makes the UI load again under
        // the new configuration instead of keeping text that was already inflated.
        val refresh = Intent(activity, SplashActivity::class.java)
        activity?.finish()
        startActivity(refresh)
    }

    /**
     * The tag "deleteAccountDialog" must match the tag used in onActivityCreated to reattach the
     * listener after recreation, so change both together.
     */
    private fun confirmDeleteAccount() {
        // Show dialog and forward confirmation to the ViewModel
        newDeleteAccountDialogInstance(deleteAccountListener).show(childFragmentManager, "deleteAccountDialog")
    }

    /**
     * Also handed to a dialog that the system restored with this fragment, as after a rotation.
     */
    private val deleteAccountListener = object : DialogResultListener<Boolean> {
        override fun onResult(data: Boolean?) {
            // A cancel (false) or a null result does nothing. A missing token drops the request
            // without notice. requireContext throws if the fragment has been detached by the time
            // the result arrives.
            if (data == true) {
                // ask the view model to delete the account
                val token = GlobalVariable.getToken(requireContext())
                if (token != null) {
                    settingsViewModel.deleteAccount(token, requireContext())
                }
            }
        }

    }

    /**
     * Nothing happens unless the host is MainActivity. Logout and restart are requested before
     * tracking is stopped.
     */
    private fun clearAndReturnToLogin() {
        val activity = activity
        if (activity is MainActivity) {
            // Clear preferences and logout via MainActivity method
            activity.logoutAndRestart()
            activity.stopTracking()
        }
    }

}

/*
 * Serves as the base fragment that hosts a child map or listing screen for a list of waybill
 * delivery addresses. When the fragment attaches, it stores its host as an OnTitleSet. The launch
 * helpers later use that host to retitle the screen when a marker or list row is chosen. After
 * retitling, they navigate to the delivery-address destination, passing the chosen item in a
 * bundle. Each launch replaces whatever child currently sits in R.id.container. Shared helpers
 * cover logout, toasts and text watching.
 */
package com.obvavio.trucktracking.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.navigation.findNavController
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.SplashActivity
import com.obvavio.trucktracking.listeners.OnBackPressed
import com.obvavio.trucktracking.listeners.OnTitleSet
import com.obvavio.trucktracking.model.WayBillDeliveryAddresses
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillListing.WayBillListingFragment
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillMapModule.WayBillMapFragment

open class BaseFragment : Fragment() , OnBackPressed{
        /**
         * The tag uses the runtime class name, so each subclass logs under its own label.
         */
        private val logTag =
            "Fragment_${this::class.java.simpleName}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(logTag, "onCreate")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnTitleSet, or this cast throws ClassCastException.
        // Until this runs, reading setTitle throws UninitializedPropertyAccessException.
        setTitle = context as OnTitleSet
    }

    /**
     * This default does nothing, and subclasses override it to react to back presses.
     */
    override fun onBackPressed() {

    }

    lateinit var setTitle : OnTitleSet
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(logTag , "onCreateView: ${javaClass.simpleName}")
        super.onViewCreated(view, savedInstanceState)
    }
    protected fun logoutAndRestart() {
        context?.let {
            val editor = GlobalVariable.getSharedPreferenceEditable(it)
            // The flag is written and committed here, and then the clear below runs on the same
            // preferences.
            editor.putBoolean("FCM_Token_Is_New", false).commit()
        }
        val editor1 = context?.let { GlobalVariable.getSharedPreferenceEditable(it) }
        // If the fragment is detached, context is null, so editor1 is null and the !! throws. The
        // splash screen only starts when the clear commits successfully. The host activity is
        // finished before the new one is launched.
        if(editor1!!.clear().commit()) {
            val intent = Intent(activity, SplashActivity::class.java)
            activity?.finish()
            startActivity(intent)
        }
    }

    protected fun showToast(errorString: String) {
        Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show()
    }


    /**
     * The selection listener is set on the new map fragment before the transaction is committed.
     * This means a marker click always reaches this fragment's title and navigation code.
     */
    protected fun launchMapFragment(wayBillDeliveryAddresses: ArrayList<WayBillDeliveryAddresses>) {
        val wayBillMapFragment = WayBillMapFragment.newInstance(wayBillDeliveryAddresses)

        wayBillMapFragment.apply {
            setOnMapFragmentInteractionListener(object :
                WayBillMapFragment.OnFragmentInteractionListener {

                override fun markerClickListener(wayBillAdd: WayBillDeliveryAddresses) {
                    this@BaseFragment.setTitle.onTitleSet(this@BaseFragment.getString(R.string.waybill_detail))
                    // The destination reads the chosen address under this key, so both launch
                    // helpers must use the same string.
                    val bundle = bundleOf("WAY_BILL_DELIVERY_ADDRESS" to wayBillAdd)
                    // If this fragment's view is gone, navigation is skipped, but the title has
                    // already been changed.
                    this@BaseFragment.view?.run {
                        findNavController().run {
                            navigate(R.id.wayBillDeliveryAddressesFragment, bundle)
                        }
                    }
                }
            })
        }

        // Because replace is used, the container holds only one child at a time. Calling
        // launchListingFragment afterwards swaps the map out.
        childFragmentManager.inTransaction {
            replace(R.id.container, wayBillMapFragment)
        }
    }

    /**
     * This mirrors launchMapFragment, except that a tapped list row triggers the same
     * retitle-and-navigate flow.
     */
    protected fun launchListingFragment(wayBillDeliveryAddresses: ArrayList<WayBillDeliveryAddresses>) {
        val wayBillListingFragment = WayBillListingFragment.newInstance(wayBillDeliveryAddresses)

        wayBillListingFragment.apply {
            setOnListingFragmentInteractionListener(object :
                WayBillListingFragment.OnListFragmentInteractionListener {
                override fun onListFragmentInteraction(wayBillDeliveryAddresses: WayBillDeliveryAddresses) {
                    this@BaseFragment.setTitle.onTitleSet(this@BaseFragment.getString(R.string.waybill_detail))
                    val bundle = bundleOf("WAY_BILL_DELIVERY_ADDRESS" to wayBillDeliveryAddresses)
                    this@BaseFragment.view?.run {
                        findNavController().run {
                            navigate(R.id.wayBillDeliveryAddressesFragment, bundle)
                        }
                    }
                }
            })
        }

        childFragmentManager.inTransaction {
            replace(R.id.container, wayBillListingFragment)
        }
    }

    /**
     * This helper commits asynchronously. It throws IllegalStateException if the fragment's state
     * has already been saved.
     */
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        beginTransaction().apply {
            func()
            commit()
        }
    }


    fun EditText.afterTextChanged(function: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // A null Editable is passed on as the text "null", because of Kotlin's nullable
                // toString.
                function(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
    }
    companion object {
        private const val TAG = "BaseFragment"
    }
}

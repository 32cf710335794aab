/*
 * Startup screen that asks the view model whether the installed version needs updating, then
 * routes the user onward. onCreate must set up the view model before checkAppVersion, because the
 * check's results arrive through LiveData observed in setupViewModel. An updateApp value of false
 * leads straight to a delayed navigation. A value of true shows an optional update prompt, and any
 * forceUpdateApp emission shows a prompt with no skip button. Navigation picks the main screen,
 * login or privacy policy from a stored token and a saved preference key, and every route finishes
 * this activity.
 */
package com.obvavio.trucktracking

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.login.LoginActivity
import com.obvavio.trucktracking.ui.privacy.PrivacyPolicyActivity
import com.obvavio.trucktracking.ui.viewModel.SplashScreenViewModel

class SplashActivity : AppCompatActivity() {

    lateinit var splashScreenViewModel: SplashScreenViewModel
    lateinit var prefrences: SharedPreferences

    companion object{
        const val PERMISSION_REQUEST_CODE = 101
    }


    /**
     * Delay in milliseconds before finishSplash navigates away.
     */
    private val SPLASH_DISPLAY_LENGTH = 500


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefrences = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(R.layout.activity_splash)
        setupViewModel()
        checkAppVersion()
    }

    private fun checkAppVersion() {
        // If the package lookup fails, the view model receives an empty string as the version.
        val versionName: String = try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
        splashScreenViewModel.checkAppVersion(versionName)
    }

    private fun setupViewModel(){
        splashScreenViewModel = ViewModelProvider(this).get(SplashScreenViewModel::class.java)
        splashScreenViewModel.updateApp.observe(this, {
            if (it){
                displayUpdateApp(false)
            }
            else{
                finishSplash()
            }
        })
        splashScreenViewModel.forceUpdateApp.observe(this, {
            displayUpdateApp(true)
        })

        // Observed with an empty callback, so its values are not acted on here.
        splashScreenViewModel.appVersionLiveData.observe(this,{})

        splashScreenViewModel.responseErrorLiveData.observe(this,{
            Toast.makeText(this,it.message,Toast.LENGTH_SHORT).show()
        })

        splashScreenViewModel.networkErrorLiveData.observe(this,{
            Toast.makeText(this,it.message,Toast.LENGTH_SHORT).show()
        })
    }


    private fun finishSplash(){
    val handler = Handler()
    handler.postDelayed(
        {
            // Example: any stored token other than "0" opens MainActivity. With token "0", an
            // existing privacy_policy_state key opens login, and otherwise the privacy policy
            // screen opens.
            if (GlobalVariable.getToken(this) != "0") {
                launchMainActivity()
            }
            else if (prefrences.contains(Constants.privacy_policy_state))
                launchLoginActivity()
            else
                launchprivacyPolicy()
        }, SPLASH_DISPLAY_LENGTH.toLong()
    )
    }




    private fun displayUpdateApp(isForceUpdate: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.update_msg))
        // Opens the store listing for this package and finishes the splash screen, so no further
        // navigation happens after choosing to update.
        builder.setPositiveButton(R.string.update) { di, _ ->
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
            di.cancel()
            finish()
        }
        // Only the optional prompt gets a cancel button, and that button continues the normal
        // delayed navigation.
        if (!isForceUpdate) {
            builder.setNegativeButton(R.string.cancel) { di, _ ->
                finishSplash()
                di.cancel()
            }
            builder.setCancelable(true)
        } else {
            builder.setCancelable(false)
        }
        val dialog = builder.create()
        // Because this is set after create, the dialog is non-cancelable in both cases, so back
        // presses and outside taps never dismiss it and leaving it takes one of the buttons.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
    }

    private fun launchMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
    private fun launchprivacyPolicy() {
        startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        finish()
    }
    private fun launchLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()
    }


}

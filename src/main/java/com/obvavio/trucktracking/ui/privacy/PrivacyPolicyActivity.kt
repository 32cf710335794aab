/*
 * Shows the privacy policy screen and requests the permissions the app needs, choosing them by SDK
 * level; one button opens the policy page in a browser and the accept button starts the request.
 * The system returns results to onRequestPermissionsResult, which takes one of three paths. It
 * shows a snackbar that leads to the app's settings page, or asks for background location by
 * itself on R and later, or stores acceptance in default shared preferences and opens login. The
 * preferences field is set in onCreate and must be ready before any result arrives, because the
 * last path writes through it.
 */
package com.obvavio.trucktracking.ui.privacy

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.SplashActivity
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.PermissionUtils
import com.obvavio.trucktracking.ui.BaseActivity
import com.obvavio.trucktracking.ui.login.LoginActivity

class PrivacyPolicyActivity : BaseActivity() {
    /**
     * Default shared preferences, assigned at the start of onCreate; the accept flag is written
     * here only on the final, fully granted path.
     */
    lateinit var prefrences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefrences = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(R.layout.activity_privacy_policy)
        val butTerms = findViewById<Button>(R.id.txtPrivacyPolicy)
        butTerms.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // ACTION_VIEW with a web URI hands the page to whatever app handles such links.
                val intent = Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://tracking.company.example/p/privacypolicy.html"))
                startActivity(intent)
            }

        })
        val buttonAccept = findViewById<Button>(R.id.accept)
        buttonAccept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                requestPermission()
            }
        })
    }

    override fun stopTracking() {
    }

    private fun requestPermission() {
        val permissionList: MutableList<String> = ArrayList()
        // Background location is asked with the others only on Q: below Q it does not exist, and
        // from R on it must be asked alone, once the rest is granted (see onRequestPermissionsResult).
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissionList.add(Manifest.permission.CAMERA)
        // From T on the system always denies these two.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // FOREGROUND_SERVICE was introduced in P, so it is requested only from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) permissionList.add(Manifest.permission.FOREGROUND_SERVICE)
        // The request code is never checked, so every permission result reaching this activity
        // takes the same path.
        ActivityCompat.requestPermissions(
                this,
                permissionList.toTypedArray(),
                SplashActivity.PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When PermissionUtils reports the batch as not granted, the user is sent toward the
        // settings page rather than being asked again.
        if (!PermissionUtils.checkPermissionsGranted(grantResults)) {
            showSnackBar()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Manifest.permission.ACCESS_BACKGROUND_LOCATION !in permissions) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), SplashActivity.PERMISSION_REQUEST_CODE)
        } else {
            // finish removes this screen, so back from login does not return to the policy.
            prefrences.edit().putBoolean(Constants.privacy_policy_state, true).apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun showSnackBar() {
        // LENGTH_INDEFINITE keeps the message up until it is dismissed or its action is tapped.
        val snackbar = Snackbar.make(findViewById<LinearLayoutCompat>(R.id.privacy_root_view), R.string.please_accept_all_permissions, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.try_again, object : View.OnClickListener {
            override fun onClick(view: View?) {
                startInstalledAppDetailsActivity()
            }
        })
        val view = snackbar.view
        val treeObserver: ViewTreeObserver = view.viewTreeObserver
        treeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                return true
            }
        })
        snackbar.show()
    }

    /**
     * Opens the system app-details page for this package, where denied permissions can be granted
     * by hand. It starts from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
     * recents list.
     */
    fun startInstalledAppDetailsActivity() {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.data = Uri.parse("package:" + application.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        application.startActivity(intent)
    }
}

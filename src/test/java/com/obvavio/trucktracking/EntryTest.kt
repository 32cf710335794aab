/*
 * Drives PrivacyPolicyActivity and the login screen under Robolectric against StandIn.server,
 * which each test resets first so its request log starts empty. acceptWith takes the privacy
 * screen through the policy link, the accept button and the first permission answer, and returns
 * it so a test can check what a granted or denied fine-location answer leads to. The login tests
 * go through submitLogin and then read the stored token and user back through GlobalVariable.
 */
package com.obvavio.trucktracking

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.login.LoginActivity
import com.obvavio.trucktracking.ui.privacy.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import trackingserver.texts
import org.robolectric.shadows.ShadowToast

/** The privacy policy and the permissions; login. */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    /**
     * A getter, so every use reads StandIn.server at that moment instead of a value captured when
     * the test instance was built.
     */
    private val server get() = StandIn.server

    @Before
    fun setUp() = server.reset()

    /**
     * Checks that the policy link starts an ACTION_VIEW intent and that accept asks for exactly
     * these four permissions in this order. It then answers with result for the first one (fine
     * location) and granted for the rest. For example, acceptWith(PERMISSION_DENIED) answers
     * [DENIED, GRANTED, GRANTED, GRANTED].
     */
    private fun acceptWith(result: Int): PrivacyPolicyActivity {
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        privacy.findViewById<View>(R.id.txtPrivacyPolicy).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(privacy).nextStartedActivity.action)
        privacy.findViewById<View>(R.id.accept).performClick()
        val requested = shadowOf(privacy).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.FOREGROUND_SERVICE), requested.toList())
        privacy.onRequestPermissionsResult(SplashActivity.PERMISSION_REQUEST_CODE, requested, IntArray(requested.size) { if (it == 0) result else PackageManager.PERMISSION_GRANTED })
        return privacy
    }

    @Test
    fun grantingEverythingRecordsTheAcceptanceAndOpensLogin() {
        val privacy = acceptWith(PackageManager.PERMISSION_GRANTED)
        // Once the first round is fully granted, the activity asks again for background location
        // on its own. The acceptance flag and the login start are checked only after that second
        // answer.
        val background = shadowOf(privacy).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), background.toList())
        privacy.onRequestPermissionsResult(SplashActivity.PERMISSION_REQUEST_CODE, background, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.privacy_policy_state, false))
        assertEquals(LoginActivity::class.java.name, shadowOf(privacy).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDeniedPermissionOffersTheSettingsPage() {
        val privacy = acceptWith(PackageManager.PERMISSION_DENIED)
        // A denied fine location leaves the privacy key absent, not stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(Constants.privacy_policy_state))
        // The snackbar appears asynchronously, so the test idles until its "Try again" action text
        // is on screen.
        idleUntil { privacy.window.decorView.texts().contains("Try again") }
        assertTrue(privacy.window.decorView.texts().contains(app.getString(R.string.please_accept_all_permissions)))
        privacy.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // The settings intent is read from the application's shadow, not the activity's.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(privacy.application).nextStartedActivity.action)
    }

    @Test
    fun aValidLoginStoresTheDriverAndOpensMain() {
        val login = submitLogin(StandIn.EMAIL, StandIn.PASSWORD)
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The stored token carries the "Bearer " prefix, and the stored user's email matches the
        // one submitted.
        assertTrue(GlobalVariable.getToken(app)!!.startsWith("Bearer "))
        assertEquals(StandIn.EMAIL, GlobalVariable.getUserInfo(app)!!.email)
    }

    @Test
    fun wrongCredentialsShowTheServersMessage() {
        val login = submitLogin(StandIn.EMAIL, "not-the-password")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Wrong email or password" }
        assertFalse(login.isFinishing)
        // After a refused login the token reads as "0", the same value other tests check after
        // logout or expiry.
        assertEquals("0", GlobalVariable.getToken(app))
    }

    @Test
    fun anInvalidEmailSendsNothing() {
        // The address has no @ part, so validation fails on the device and the field shows the
        // invalid_email error.
        val login = submitLogin("sam.driver", StandIn.PASSWORD)
        assertEquals(app.getString(R.string.invalid_email), login.findViewById<TextView>(R.id.email).error.toString())
        // The pause gives any stray request time to reach the server before the log is checked.
        // Without it, a late request could go unseen.
        Thread.sleep(100)
        assertTrue(server.requests.isEmpty())
    }
}

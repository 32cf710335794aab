/*
 * Checks where SplashActivity routes and how it handles the version reported by StandIn.server,
 * which each test resets. routeFromSplash builds a fresh splash, waits for it to finish and
 * returns the class it started: privacy first, login once the privacy flag is stored, and Main
 * once logged in. updateDialog waits for the update prompt. The tests then set a newer version
 * either as optional, where the store or going on are both offered, or as forced, where the
 * decline button is hidden.
 */
package com.obvavio.trucktracking

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.ui.login.LoginActivity
import com.obvavio.trucktracking.ui.privacy.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher screen checks the version and routes; the update prompt. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = StandIn.server.reset()

    /**
     * Each call builds a new splash, so it sees whatever preferences and session the previous step
     * left.
     */
    private fun routeFromSplash(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun routesToPrivacyThenLoginThenMain() {
        assertEquals(PrivacyPolicyActivity::class.java.name, routeFromSplash())

        // commit writes synchronously, so the next splash already reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.privacy_policy_state, true).commit()
        assertEquals(LoginActivity::class.java.name, routeFromSplash())

        logIn()
        assertEquals(MainActivity::class.java.name, routeFromSplash())
    }

    private fun updateDialog(): Pair<SplashActivity, AlertDialog> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.update_msg), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        return splash to dialog
    }

    @Test
    fun aNewerVersionOffersTheStoreOrGoesOn() {
        // A newer version with 0 as the second argument leaves the negative button usable.
        // aForcedUpdate passes 1 and that button is GONE.
        StandIn.server.setAppVersion("1.3.0", 0)
        val (splash, dialog) = updateDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(splash.mainLooper).idle()
        assertEquals("market://details?id=com.obvavio.trucktracking", shadowOf(splash).nextStartedActivity.dataString)
        assertTrue(splash.isFinishing)

        // A second splash offers the update again. Declining continues the normal route, here to
        // PrivacyPolicyActivity.
        val (goingOn, offer) = updateDialog()
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { goingOn.isFinishing }
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(goingOn).nextStartedActivity.component!!.className)
    }

    @Test
    fun aForcedUpdateCannotBeDeclined() {
        StandIn.server.setAppVersion("1.3.0", 1)
        val (_, dialog) = updateDialog()
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }
}

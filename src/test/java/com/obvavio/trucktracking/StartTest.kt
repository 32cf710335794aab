package com.obvavio.trucktracking

import androidx.preference.PreferenceManager
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.ui.login.LoginActivity
import com.obvavio.trucktracking.ui.privacy.PrivacyPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: the launcher screen checks the version and routes. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = StandIn.server.reset()

    private fun routeFromSplash(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun routesToPrivacyThenLoginThenMain() {
        assertEquals(PrivacyPolicyActivity::class.java.name, routeFromSplash())

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Constants.privacy_policy_state, true).commit()
        assertEquals(LoginActivity::class.java.name, routeFromSplash())

        logIn()
        assertEquals(MainActivity::class.java.name, routeFromSplash())
    }
}

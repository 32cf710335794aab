/*
 * Covers the settings tab opened from MainActivity: the version text, the check drawable beside
 * the chosen language, switching to Arabic with a restart, and account deletion confirmed in a
 * dialog, including after the activity is recreated. It also calls SettingsViewModel directly for
 * the driver's language on the server. Every test resets StandIn.server and logs in, and tearDown
 * puts back the default locale captured when the test instance was created, because the Arabic
 * choice changes it.
 */
package com.obvavio.trucktracking

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.obvavio.trucktracking.model.Language
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.settings.SettingsFragment
import com.obvavio.trucktracking.ui.viewModel.SettingsViewModel
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import trackingserver.bindLocationService

/** The settings tab (languages, version, account deletion); the server's language. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server get() = StandIn.server
    /**
     * Captured at construction, before any test body runs, so tearDown can restore it.
     */
    private val defaultLocale = Locale.getDefault()

    @Before
    fun setUp() {
        server.reset()
        logIn()
    }

    @After
    fun tearDown() = Locale.setDefault(defaultLocale)

    private fun openSettings(): Pair<MainActivity, View> {
        val main = launchMain()
        main.findViewById<View>(R.id.settingsButton).performClick()
        idleUntil { main.hostedFragment() is SettingsFragment }
        // requireView is the settings fragment's root view, where the language and delete controls
        // live.
        return main to main.hostedFragment().requireView()
    }

    @Test
    fun choosingArabicSavesItAndRestartsTheAppInArabic() {
        val (main, settings) = openSettings()
        idleUntil { "GET Language/list" in server.requests }
        assertEquals("1.2.0", settings.findViewById<TextView>(R.id.appVersionTextView).text.toString())
        val english = settings.findViewById<TextView>(R.id.englishTextView)
        // compoundDrawables is ordered left, top, right, bottom. English shows its mark at index 2
        // (right) and Arabic has none at index 0 (left).
        assertNotNull(english.compoundDrawables[2])
        assertNull(settings.findViewById<TextView>(R.id.arabicTextView).compoundDrawables[0])

        settings.findViewById<View>(R.id.arabicTextView).performClick()
        // Choosing Arabic stores "ar" under SetLanguage and finishes Main with a restart through
        // SplashActivity.
        assertEquals("ar", GlobalVariable.getSharedPreference(app).getString(Constants.SetLanguage, null))
        assertTrue(main.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // A second launch picks up the saved language. The Arabic title shows, and the marks move
        // to Arabic's left and off English's right.
        val (arabicMain, arabicSettings) = openSettings()
        assertEquals("الإعدادات", arabicMain.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertNotNull(arabicSettings.findViewById<TextView>(R.id.arabicTextView).compoundDrawables[0])
        assertNull(arabicSettings.findViewById<TextView>(R.id.englishTextView).compoundDrawables[2])
    }

    @Test
    fun aConfirmedDeletionRemovesTheAccountAndLogsOut() {
        val (main, settings) = openSettings()
        settings.findViewById<View>(R.id.btnDeleteAccount).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { main.isFinishing }
        // The account no longer exists on the server, and the local token reads "0".
        assertNull(server.driver(StandIn.EMAIL))
        assertEquals("0", GlobalVariable.getToken(app))
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDeletionConfirmedAfterThePhoneTurnsStillDeletes() {
        bindLocationService(app as Application)
        // Built through a controller so recreate can replace the activity as a phone turn would.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.settingsButton).performClick()
        idleUntil { controller.get().hostedFragment() is SettingsFragment }
        controller.get().hostedFragment().requireView().findViewById<View>(R.id.btnDeleteAccount).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val turned = controller.recreate().get()
        // The dialog must come back owned by the new activity. Confirming it there still has to
        // delete the account.
        idleUntil { ShadowDialog.getLatestDialog()?.ownerActivity === turned }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { turned.isFinishing }
        assertNull(server.driver(StandIn.EMAIL))
    }

    @Test
    fun theServerReturnsTheDriversLanguage() {
        val viewModel = SettingsViewModel()
        var language: Language? = null
        // observeForever needs no lifecycle owner, so a plain view model can be observed here.
        viewModel.setLanguageLiveData.observeForever(Observer { language = it })
        viewModel.changeLanguageRequest(GlobalVariable.getToken(app)!!)
        idleUntil { language != null }
        assertEquals("en", language!!.code)
    }
}

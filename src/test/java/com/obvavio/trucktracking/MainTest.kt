/*
 * Covers MainActivity after logIn against StandIn.server, which each test resets first: the
 * greeting and two-column trip grid, FCM token registration and its FCMTokenIsNew flag, reloading
 * the list on a push, opening finished and unfinished waybills into WayBillPagerFragment, and the
 * logout, expiry and tab paths. Most checks wait with idleUntil on server request counts,
 * preference values or the hosted fragment, because the screen loads asynchronously.
 */
package com.obvavio.trucktracking

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.obvavio.trucktracking.locationService.BackgroundLocationService
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.ui.home.HomeViewModel
import com.obvavio.trucktracking.ui.settings.SettingsFragment
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.WayBillPagerFragment
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillListing.WayBillListingFragment
import com.obvavio.trucktracking.ui.wayBillsListingAndMap.wayBillMapModule.WayBillMapFragment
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

/** Main: the greeting, the trip list, push registration and refresh, opening a waybill, logout. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val server get() = StandIn.server

    @Before
    fun setUp() = server.reset()

    @Test
    fun greetsTheDriverAndListsTheTripsInTwoColumns() {
        logIn()
        val main = launchMain()
        assertEquals("Hello sam.driver", main.findViewById<TextView>(R.id.toolbarTitleTextView).text.toString())

        val trips = main.trips()
        // Position 0 is an unfinished trip (1 of 2 completed) and position 1 a finished one (1 of
        // 1). The check mark is visible only on the finished one.
        assertEquals(2, (trips.layoutManager as GridLayoutManager).spanCount)
        val open = trips.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("WB-101", "2 waybills", "1/2 completed"), open.texts())
        val done = trips.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf("WB-102", "1 waybills", "1/1 completed"), done.texts())
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.completeCheckImageView).visibility)
        assertEquals(View.GONE, open.findViewById<View>(R.id.completeCheckImageView).visibility)
    }

    @Test
    fun registersThePushTokenAndClearsTheNewFlag() {
        logIn()
        launchMain()
        // The read defaults to true, so the wait ends only once the flag has been written as
        // false.
        idleUntil { !GlobalVariable.getSharedPreference(app).getBoolean(Constants.FCMTokenIsNew, true) }
        val registration = server.pushRegistrations.getValue(7)
        // The registration must carry the token Firebase Instance ID hands out, with the device's
        // ANDROID_ID as the serial.
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        assertEquals(token, registration["pushToken"])
        assertEquals(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID), registration["serial"])
    }

    @Test
    fun aRefusedPushRegistrationKeepsTheTokenNew() {
        // Calls the view model directly with a token the server does not know, so the registration
        // is refused.
        HomeViewModel().detectFcmToken("Bearer unknown-token", app)
        // Waits until the flag is written at all. Since the read below defaults to false, passing
        // proves it was stored as true.
        idleUntil { GlobalVariable.getSharedPreference(app).contains(Constants.FCMTokenIsNew) }
        assertTrue(GlobalVariable.getSharedPreference(app).getBoolean(Constants.FCMTokenIsNew, false))
        assertTrue(server.pushRegistrations.isEmpty())
    }

    @Test
    fun aPushReloadsTheTripList() {
        logIn()
        val main = launchMain()
        main.trips()
        // Counts list loads before the push, so the wait below needs a fresh one.
        val before = server.requests.count { it == "GET waybill/minList" }

        // A messaging-event intent of the new-waybill-assigned type, delivered by creating and
        // starting TrackingMessagingService.
        val push = Intent(app, TrackingMessagingService::class.java)
            .setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("type", Constants.PushNotificationNewWaybillAssigned)
        Robolectric.buildService(TrackingMessagingService::class.java, push).create().startCommand(0, 1)
        idleUntil { server.requests.count { it == "GET waybill/minList" } > before }
    }

    @Test
    fun opensAnUnfinishedWaybillAsTheActiveOneWithTheListFirst() {
        logIn()
        BackgroundLocationService.setWayBillId("0")
        val main = launchMain()
        main.trips().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { BackgroundLocationService.wayBillId == "101" && main.hostedFragment() is WayBillPagerFragment }
        // The server holds 101 under key 7 as the active waybill after the tap.
        assertEquals(101, server.activeWaybills[7])
        assertEquals("WB-101", main.findViewById<TextView>(R.id.titleTextView).text.toString())

        val pager = main.hostedFragment() as WayBillPagerFragment
        // The pager's first child starts as the listing. Tapping the map text swaps it for the map
        // fragment.
        idleUntil { pager.childFragmentManager.fragments.firstOrNull() is WayBillListingFragment }
        pager.mapTextView.performClick()
        idleUntil { pager.childFragmentManager.fragments.firstOrNull() is WayBillMapFragment }
    }

    @Test
    fun aFinishedWaybillOpensWithoutBecomingActive() {
        logIn()
        val main = launchMain()
        main.trips().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { main.hostedFragment() is WayBillPagerFragment }
        // A finished trip opens without any setActiveWayBill request reaching the server.
        assertFalse(server.requests.any { it.startsWith("GET driver/setActiveWayBill") })
    }

    @Test
    fun aWaybillOpenedAndClosedLeavesOneTripListListening() {
        logIn()
        val main = launchMain()
        main.trips().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleUntil { main.hostedFragment() is WayBillPagerFragment }
        // Sessions expire while the pager is open, so the list reload that follows going back
        // fails and restarts the app.
        server.expireSessions()
        main.onBackPressed()
        idleUntil { main.isFinishing }
        shadowOf(main.mainLooper).idle()
        // generateSequence stops at the first null, so this drains every started activity and
        // counts the SplashActivity starts. Exactly one restart means only one list reacted to the
        // failure.
        val restarts = generateSequence { shadowOf(main).nextStartedActivity }.count { it.component?.className == SplashActivity::class.java.name }
        assertEquals(1, restarts)
    }

    @Test
    fun logoutEndsTheSessionClearsEverythingAndStopsTracking() {
        logIn()
        val main = launchMain()
        main.trips()
        // Waits for the push registration to write its flag first, so it cannot write into the
        // preferences after logout empties them.
        idleUntil { GlobalVariable.getSharedPreference(app).contains(Constants.FCMTokenIsNew) }
        main.findViewById<View>(R.id.logoutTextView).performClick()
        idleUntil { main.isFinishing }
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Logout clears the whole preference file, not only the token, and stops
        // BackgroundLocationService.
        assertTrue(GlobalVariable.getSharedPreference(app).all.isEmpty())
        assertEquals(BackgroundLocationService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        assertTrue("POST App/logout" in server.requests)
    }

    @Test
    fun anExpiredSessionLogsOutAndRestarts() {
        logIn()
        // Sessions expire before launch, so Main's first authenticated load fails and sends it
        // back to SplashActivity with the token reset to "0".
        server.expireSessions()
        val main = launchMain()
        idleUntil { main.isFinishing }
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("0", GlobalVariable.getToken(app))
    }

    @Test
    fun theBottomBarSwitchesTabsAndBackRestoresTrips() {
        logIn()
        val main = launchMain()
        main.trips()
        main.findViewById<View>(R.id.settingsButton).performClick()
        idleUntil { main.hostedFragment() is SettingsFragment }
        assertEquals("Settings", main.findViewById<TextView>(R.id.titleTextView).text.toString())
        // The red bar under the selected tab is VISIBLE, and the other tab's bar is INVISIBLE.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.settingRedBarImageView).visibility)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tripsRedBarImageView).visibility)

        // Back from settings returns synchronously to the trips tab, with its title, bar and
        // barcode button shown again.
        main.onBackPressed()
        assertEquals("Assigned waybills", main.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tripsRedBarImageView).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.barcodeImageButton).visibility)
    }
}

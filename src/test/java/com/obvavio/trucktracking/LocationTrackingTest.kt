/*
 * Checks the tracking path against StandIn.server: opening an unfinished trip connects the SignalR
 * hub, location fixes arrive there tagged with the active waybill id, and hub events show up in
 * the LocationService log. It also checks that logout stops both the connection and any
 * reconnection, that location permissions are asked one at a time, and that repeated connect calls
 * on WebSocketHubConnectionP2 open a single socket. Each test resets the server and logs in first,
 * so the stored token exists before anything talks to the hub.
 */
package com.obvavio.trucktracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.obvavio.trucktracking.locationService.BackgroundLocationService
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import com.selderen.dotnetcoresignalrclient.HubConnectionListener
import com.selderen.dotnetcoresignalrclient.HubMessage
import com.selderen.dotnetcoresignalrclient.WebSocketHubConnectionP2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Fixes go to the SignalR hub with the active waybill; the hub's events reach the service. */
@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    private val server get() = StandIn.server

    @Before
    fun setUp() {
        server.reset()
        // logIn runs after the reset so the session it creates lives on the freshly reset server.
        logIn()
    }

    /**
     * Collects the messages logged under the tag "LocationService". The tests watch these for
     * "Connected" and for incoming events.
     */
    private fun serviceLog() = ShadowLog.getLogsForTag("LocationService").map { it.msg }

    @Test
    fun fixesReachTheHubWithTheActiveWaybillAndHubEventsReachTheService() {
        // Both location permissions are granted up front, so tracking can start without a request
        // being answered.
        shadowOf(app as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        // Resetting the id to "0" means the wait for "101" below can pass only after the trip tap
        // sets it.
        BackgroundLocationService.setWayBillId("0")
        val main = launchMain()
        main.trips().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { "Connected" in serviceLog() && BackgroundLocationService.wayBillId == "101" }

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 25.2854; longitude = 51.531; time = System.currentTimeMillis() }
        // The shadow location manager delivers the fix to whatever listeners are registered for
        // GPS.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idleUntil { server.trackedLocations[7]?.isNotEmpty() == true }
        // Each tracked entry is latitude, longitude and waybill id as strings. The coordinates
        // read as the doubles print, so 51.531 has no trailing zero.
        assertEquals(listOf("25.2854", "51.531", "101"), server.trackedLocations.getValue(7).first())

        server.sendEvent("Send", "Reminder: deliver WB-101")
        idleUntil { serviceLog().any { it.startsWith("Event message: Send") && "Reminder: deliver WB-101" in it } }

        main.findViewById<View>(R.id.logoutTextView).performClick()
        idleUntil { server.hubConnectionCount() == 0 }
        // Counts negotiations after logout. A fix 60 seconds later (elapsedRealtimeNanos plus
        // 60,000,000,000) must not add one, which shows tracking does not reconnect.
        val negotiations = server.requests.count { it == "POST hubs/driverHub/negotiate" }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(fix).apply { elapsedRealtimeNanos += 60_000_000_000 })
        shadowOf(main.mainLooper).idle()
        // The looper idle covers main-thread work and the sleep covers background threads before
        // the count is compared.
        Thread.sleep(500)
        assertEquals(negotiations, server.requests.count { it == "POST hubs/driverHub/negotiate" })
    }

    @Test
    fun locationIsAskedForegroundFirstThenBackgroundAloneAndADenialEndsTheAsking() {
        val main = launchMain()
        for ((permission, result) in listOf(Manifest.permission.ACCESS_FINE_LOCATION to PackageManager.PERMISSION_GRANTED,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION to PackageManager.PERMISSION_DENIED)) {
            // Each round waits until the latest request is exactly that one permission. It grants
            // the permission in the shadow only when the answer is granted, then replies with
            // request code 122.
            idleUntil { shadowOf(main).lastRequestedPermission?.requestedPermissions?.toList() == listOf(permission) }
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main.application).grantPermissions(permission)
            main.onRequestPermissionsResult(122, arrayOf(permission), intArrayOf(result))
        }
        val last = shadowOf(main).lastRequestedPermission
        shadowOf(main.mainLooper).idle()
        // assertSame compares identity, so any new request made after the denial would be a
        // different object and fail the check.
        assertSame(last, shadowOf(main).lastRequestedPermission)
    }

    @Test
    fun connectingAgainWhileConnectingOrConnectedOpensNoSecondSocket() {
        // Builds the connection directly with the stored token, so only its own connect guard is
        // under test.
        val connection = WebSocketHubConnectionP2(Constants.SignalRBaseURL, GlobalVariable.getToken(app)!!)
        var connected = 0
        connection.addListener(object : HubConnectionListener {
            override fun onConnected() { connected++ }
            override fun onDisconnected() {}
            override fun onMessage(message: HubMessage) {}
            override fun onError(exception: Exception) {}
        })
        // Two calls before the first finishes and one after it is connected must give one
        // negotiate, one open socket and one onConnected.
        connection.connect()
        connection.connect()
        idleUntil { connection.isConnected }
        connection.connect()
        Thread.sleep(200)
        assertEquals(1, server.requests.count { it == "POST hubs/driverHub/negotiate" })
        assertEquals(1, server.hubConnectionCount())
        assertEquals(1, connected)
        // Closes the connection this test opened.
        connection.disconnect()
    }
}

package com.obvavio.trucktracking

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.ui.login.LoginActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import trackingserver.TrackingServer
import trackingserver.bindLocationService

/** The server stand-in, started once and reset to its seed before each test. */
object StandIn {
    val server: TrackingServer by lazy {
        TrackingServer().start().also { System.setProperty(Constants.ServerSetting, it.url) }
    }
    const val EMAIL = "sam.driver@example.com"
    const val PASSWORD = "truck-2024"
}

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper (and what other threads post to it) until the condition holds. */
fun idleUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** The login screen, with the credentials typed in and Login pressed. */
fun submitLogin(email: String, password: String): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<TextView>(R.id.email).text = email
    login.findViewById<TextView>(R.id.password).text = password
    login.findViewById<View>(R.id.login).performClick()
    return login
}

/** Logs in against the stand-in as the login screen does, storing the user and its token. */
fun logIn() {
    val login = submitLogin(StandIn.EMAIL, StandIn.PASSWORD)
    idleUntil { login.isFinishing }
}

/** Main as the app opens it for a logged-in driver, on a phone with an Android id. */
fun launchMain(): MainActivity {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2a91c3d04e7b18")
    bindLocationService(app as Application)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The trip list, once both of the driver's waybills are shown. */
fun MainActivity.trips(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).also { list ->
    idleUntil { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
}

fun MainActivity.hostedFragment(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments.last()

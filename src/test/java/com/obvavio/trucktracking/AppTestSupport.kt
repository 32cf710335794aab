package com.obvavio.trucktracking

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.obvavio.trucktracking.locationService.BackgroundLocationService
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.ui.login.LoginActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import trackingserver.TrackingServer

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

/** The system's side of binding BackgroundLocationService: it creates the service and hands its binder. */
fun registerLocationService(): ServiceController<BackgroundLocationService> {
    val intent = Intent(app, BackgroundLocationService::class.java)
    val controller = Robolectric.buildService(BackgroundLocationService::class.java, intent).create()
    shadowOf(app as android.app.Application).setComponentNameAndServiceForBindService(
        ComponentName(app, BackgroundLocationService::class.java), controller.get().onBind(intent)
    )
    return controller
}

/** Main as the app opens it for a logged-in driver, on a phone with an Android id. */
fun launchMain(): MainActivity {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2a91c3d04e7b18")
    registerLocationService()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The trip list, once both of the driver's waybills are shown. */
fun MainActivity.trips(): RecyclerView = findViewById<RecyclerView>(R.id.recyclerView).also { list ->
    idleUntil { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
}

fun MainActivity.hostedFragment(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments.last()

/** The activity that this one started last, created and shown. */
fun <T : Activity> Activity.follow(type: Class<T>): T {
    val started = shadowOf(this).nextStartedActivity
    check(started.component?.className == type.name) { "started ${started.component?.className}" }
    return Robolectric.buildActivity(type, started).setup().get()
}

/** Every text shown in the view tree, in order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

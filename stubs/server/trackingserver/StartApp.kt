// The start (README): runs the server stand-in, then the app under Robolectric, its host here, from
// the launcher activity as the phone does, and prints each screen that it reaches: the activity and
// the texts it shows. With -Dstart.email and -Dstart.password it also accepts the privacy policy,
// granting the permissions asked for, and logs in, as a driver would.
package trackingserver

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvavio.trucktracking.R
import com.obvavio.trucktracking.SplashActivity
import com.obvavio.trucktracking.locationService.BackgroundLocationService
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.ui.login.LoginActivity
import com.obvavio.trucktracking.ui.privacy.PrivacyPolicyActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val email: String? = System.getProperty("start.email")
    private val password: String? = System.getProperty("start.password")

    @Test
    fun start() {
        val server = TrackingServer().start()
        System.setProperty(Constants.ServerSetting, server.url)
        println("Server stand-in at ${server.url}")
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            run(2000)
            println("\n== ${activity.javaClass.simpleName}\n" + activity.window.decorView.texts().filter { it.isNotBlank() }.joinToString("\n") { "  $it" })
            act(activity)
            run(3000)
            val next = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null && activity.isFinishing } ?: break
            if (next.component!!.className == "com.obvavio.trucktracking.MainActivity") bindLocationService(activity.application)
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        server.shutdown()
    }

    /** What the driver does on this screen, when credentials were given. */
    private fun act(activity: Activity) {
        if (email == null || password == null) return
        when (activity) {
            is PrivacyPolicyActivity -> {
                activity.findViewById<View>(R.id.accept).performClick()
                // Android 11 and later ask for background location alone, after the rest.
                repeat(2) {
                    if (activity.isFinishing) return
                    val asked = shadowOf(activity).lastRequestedPermission
                    shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                }
            }
            is LoginActivity -> {
                activity.findViewById<TextView>(R.id.email).text = email
                activity.findViewById<TextView>(R.id.password).text = password
                activity.findViewById<View>(R.id.login).performClick()
            }
        }
    }

    /** Lets the app and the server work for a while, as time passes on a phone. */
    private fun run(millis: Long) {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }
}

/** The system's side of binding BackgroundLocationService: it creates the service and hands over its binder. */
fun bindLocationService(application: Application) {
    val intent = Intent(application, BackgroundLocationService::class.java)
    val service = Robolectric.buildService(BackgroundLocationService::class.java, intent).create().get()
    shadowOf(application).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
}

/** Every text shown in the view tree, in order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/*
 * Serves as the shared base for the app's activities, with subclasses required to supply
 * stopTracking. The locale-wrapped context is attached before anything else runs, so resources
 * load through RuntimeLocaleChanger. The class also logs each activity's creation under its own
 * name. Its helpers cover toasts, logout, fragment transactions, text watching and emptying the
 * fragment manager.
 */
package com.obvavio.trucktracking.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.obvavio.trucktracking.SplashActivity
import com.obvavio.trucktracking.tools.GlobalVariable
import com.obvavio.trucktracking.tools.RuntimeLocaleChanger
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {
    /**
     * The tag is built from the runtime subclass name, so each concrete activity logs under its
     * own label.
     */
    private val TAG = "Activity_${this.javaClass.simpleName}"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
    }

    override fun attachBaseContext(base: Context) {
        // This must happen in attachBaseContext, before any resources are resolved, so that the
        // activity sees the wrapped context everywhere.
        super.attachBaseContext(RuntimeLocaleChanger.wrapContext(base))
    }

    fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    abstract fun stopTracking()


    fun logoutAndRestart() {
        val editor = GlobalVariable.getSharedPreferenceEditable(this)
        // commit() writes synchronously and returns false on failure. In that case the user stays
        // on this screen with nothing restarted.
        if(editor.clear().commit()) {
            val intent = Intent(this, SplashActivity::class.java)
            finish()
            startActivity(intent)
        }
    }

    /**
     * The block configures a new transaction, which is then committed. Committing is asynchronous,
     * and it throws IllegalStateException if the activity's state has already been saved.
     */
    protected inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        beginTransaction().apply {
            func()
            commit()
        }
    }


    fun EditText.afterTextChanged(function: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Kotlin's toString on a null Editable yields the text "null" rather than
                // throwing.
                function(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        })
    }
    open fun clearStack() {
        val count = supportFragmentManager.backStackEntryCount
        if(count > 0)
            // Each entry is popped with popBackStackImmediate, one per entry counted beforehand. A
            // count of 3 therefore means three pops.
            for (i in 0 until count) {
                supportFragmentManager.popBackStackImmediate()
            }
        if(supportFragmentManager.fragments!=null)
            if(supportFragmentManager.fragments.size > 0) {
                // Each remaining fragment gets its own removal transaction. These commit
                // asynchronously, after this loop ends.
                for (i in 0 until supportFragmentManager.fragments.size) {
                    val f = supportFragmentManager.fragments[i]
                    if (f != null)
                        supportFragmentManager
                            .beginTransaction()
                            .remove(f)
                            .commit()
                }
            }
    }
    companion object {
        /**
         * This is a single mutable value held in the companion object and shared by every activity
         * subclass.
         */
        var dLocale : Locale? = null
    }
}

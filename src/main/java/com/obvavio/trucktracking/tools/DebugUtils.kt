/*
 * Wraps android.util.Log so that messages are written only when BuildConfig.DEBUG is true; in
 * release builds every method returns without logging. Callers supply the tag either as a class,
 * whose simple name is used, or as a string.
 */
package com.obvavio.trucktracking.tools

import android.util.Log
import com.obvavio.trucktracking.BuildConfig

object DebugUtils {
    fun debug(caller: Class<*>, message: String?) {
        if (BuildConfig.DEBUG) {
            val logTag = caller.simpleName
            Log.e(logTag, message)
        }
    }

    /**
     * Logs at error level, exactly like debug, so warnings cannot be told apart from errors by
     * level in logcat.
     */
    fun warn(caller: Class<*>, message: String?) {
        if (BuildConfig.DEBUG) {
            val logTag = caller.simpleName
            Log.e(logTag, message)
        }
    }

    fun debug(caller: String?, message: String?) {
        if (BuildConfig.DEBUG) {
            val logTag = caller
            Log.e(logTag, message)
        }
    }

    // for errors
    fun errorLog(TAG: String?, msg: String?) {
        if (!BuildConfig.DEBUG) //if release version
        {
            return
        }
        Log.e(TAG, msg)
    }

    fun i(TAG: String?, msg: String?) {
        if (BuildConfig.DEBUG) Log.i(TAG, msg)
    }

    /**
     * Passes the exception to Log.i, which appends its stack trace to the message.
     */
    fun i(TAG: String?, msg: String?, ex: Exception?) {
        if (!BuildConfig.DEBUG) //if release version
        {
            return
        }
        Log.i(TAG, msg, ex)
    }

    fun e(TAG: String?, msg: String?) {
        if (!BuildConfig.DEBUG) //if release version
        {
            return
        }
        Log.e(TAG, msg)
    }
}

/*
 * Keeps the signed-in user's token and profile in the private SharedPreferences file named by
 * Constants.SharedPreference, and formats server timestamps for display. saveUserInfo writes both
 * the token and the Gson JSON of the whole UserInfo in one commit. getToken and getUserInfo read
 * those entries back, so they return a stored value only after a save. The date helpers first try
 * a timestamp with milliseconds, then one without, and return the input unchanged if neither
 * parses.
 */
package com.obvavio.trucktracking.tools

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.obvavio.trucktracking.model.UserInfo
import java.text.SimpleDateFormat
import java.util.Date

class GlobalVariable {

    companion object {
        fun getToken(context: Context): String? {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(Constants.SharedPreference, Context.MODE_PRIVATE)
            // A missing token reads as "0" and is returned as is. A stored token such as abc comes
            // back as "Bearer abc".
            var token = sharedPreferences.getString(Constants.Token, "0")
            if (token != "0")
                token = "Bearer $token"
            return token
        }

        @JvmStatic
        fun getUserInfo(context: Context): UserInfo? {
            val json: String? = getSharedPreference(context).getString(Constants.User, "")
            // A missing or blank entry gives null rather than an empty object, and malformed JSON
            // makes Gson throw.
            return if (json.isNullOrBlank()) null else Gson().fromJson(json, UserInfo::class.java)
        }

        fun saveUserInfo(context: Context, userInfo: UserInfo) {
            val editor = getSharedPreferenceEditable(context)
            editor.putString(Constants.Token, userInfo.token)
            val jsonUserInfo = Gson().toJson(userInfo)
            editor.putString(Constants.User, jsonUserInfo)
            // commit writes synchronously on the calling thread, and its success flag is ignored.
            editor.commit()
        }

        fun getSharedPreferenceEditable(context: Context): SharedPreferences.Editor {
            return context.getSharedPreferences(Constants.SharedPreference, Context.MODE_PRIVATE).edit();
        }

        fun getSharedPreference(context: Context): SharedPreferences {
            return context.getSharedPreferences(Constants.SharedPreference, Context.MODE_PRIVATE)
        }

        fun dateFormat(oldDate: String): String {
            var date = oldDate
            try {
                // Parsing and formatting both use the default time zone, so the time is not
                // shifted. The month abbreviation follows the default locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                val d: Date = sdf.parse(oldDate)
                date = SimpleDateFormat("dd-MMM-yyyy").format(d)
            } catch (ex: Exception) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    val d: Date = sdf.parse(oldDate)
                    date = SimpleDateFormat("dd-MMM-yyyy").format(d)
                } catch (ex1: Exception) {
                }
            }
            return date
        }

        fun dateAndTimeFormat(oldDate: String): String {
            var date = oldDate
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                val d: java.util.Date = sdf.parse(oldDate)
                // Keeps hours and minutes in 24-hour form and drops seconds and milliseconds.
                date = SimpleDateFormat("dd-MMM-yyyy HH:mm").format(d)
            } catch (ex: Exception) {
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    val d: java.util.Date = sdf.parse(oldDate)
                    date = SimpleDateFormat("dd-MMM-yyyy HH:mm").format(d)
                } catch (ex1: Exception) {
                }
            }
            return date
        }
    }
}

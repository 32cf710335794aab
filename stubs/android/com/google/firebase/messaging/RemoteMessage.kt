// Stand-in for Firebase Cloud Messaging's RemoteMessage: the push's data payload.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle?) {
    val data: Map<String, String>
        get() = bundle?.keySet().orEmpty().mapNotNull { key -> bundle?.getString(key)?.let { key to it } }.toMap()
}

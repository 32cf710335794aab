// Stand-in for Firebase Cloud Messaging's service, which needs Google's servers: Firebase hands an
// app its pushes and new tokens by starting this service with an intent, as done here.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras))
            ACTION_NEW_TOKEN -> intent.getStringExtra(EXTRA_TOKEN)?.let { onNewToken(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}

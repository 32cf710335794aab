package com.obvavio.trucktracking

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.obvavio.trucktracking.eventBus.FCMEvent
import com.obvavio.trucktracking.tools.Constants
import com.obvavio.trucktracking.tools.GlobalVariable
import org.greenrobot.eventbus.EventBus

/**
 * Receives the app's pushes. Each one is posted on EventBus, where MainActivity reloads the trip
 * list; a new token is marked so that HomeViewModel registers it again.
 */
class TrackingMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        EventBus.getDefault().post(FCMEvent(Gson().toJson(remoteMessage.data)))
    }

    override fun onNewToken(token: String) {
        GlobalVariable.getSharedPreferenceEditable(this).putBoolean(Constants.FCMTokenIsNew, true).commit()
    }
}

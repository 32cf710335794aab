/*
 * Holds one mutable response string, also readable through fcmResponse.
 */
package com.obvavio.trucktracking.eventBus

class FCMEvent(var mFcmResponse: String) {

    val fcmResponse: String
        get() = mFcmResponse

}

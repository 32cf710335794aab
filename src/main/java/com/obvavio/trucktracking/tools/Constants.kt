/*
 * Gathers the keys and codes the app shares between components: SharedPreferences file and entry
 * names, bundle keys, waybill status numbers, push notification type strings and server addresses.
 * Most are compile-time constants, but the hub URL is computed once, when the object is first
 * used.
 */
package com.obvavio.trucktracking.tools

// holds all global constants like Names, IDs, ect..
object Constants {
    val privacy_policy_state:String = "privacy_policy_state"
    const val SharedPreference = "Shared_Preference_Tracking"
    const val FCMToken = "FCM_Token"
    const val FCMTokenIsNew = "FCM_Token_Is_New"
    const val Token = "token"
    /**
     * Ends in a space so a raw token can be appended directly after it.
     */
    const val Bearer = "Bearer "
    const val User = "USER"
    const val listOfUris = "listOfUris"
    const val WaybillStatusNone = 0
    const val WaybillStatusStarted = 2
    const val WaybillStatusStopped = 3
    const val WaybillStatusAtClient = 4
    const val WaybillStatusFinished = 5
    const val WaybillStatusIdle = 1
    const val BundleExtraWayBill = "WayBill_Bundle_key"
    const val BundleExtraWayBillName = "WAYBILL_NAME"
    const val BundleExtraWayBillDeliveryAddress = "WAY_BILL_DELIVERY_ADDRESS"
    /** System property naming the server (scheme, host and port) that replaces the company's. */
    const val ServerSetting = "tracking.server"
    val SignalRBaseURL = System.getProperty(ServerSetting)?.let { "$it/api/hubs/driverHub" } ?: "https://tracking.example/api/hubs/driverHub"

    // Privicy Policy
    const val privacyPolicy="https://tracking.example/p/privacypolicy.html"

    /**
     * These are var, so any code can reassign them, and later reads see the new value.
     */
    var PushNotificationAppOff = "N_APP_OFF"
    var PushNotificationOffRegion = "N_OFF_REGION"
    var PushNotificationError = "N_ERROR"
    var PushNotificationNewWaybillAssigned = "N_NEW_WAYBILL_ASSIGNED"
    var PushNotificationUrgentAlert = "N_URGENT_ALERT"
    var PushNotificationWayBillReminder = "N_WAYBILL_REMINDER"
    /**
     * Negative, so it cannot be mistaken for an HTTP status such as UNAUTHORIZED.
     */
    const val NETWORKISSUE = -4

    const val UNAUTHORIZED = 401
    const val SetLanguage ="SetLanguage"

    // Language code for English
    const val LangENGLISH = 1
    // Language code for Arabic
    const val LangARABIC = 2

    enum class DeliveryAddressWaybillStatus(val value: Int) {
        None(1),
        Done_Invoice_Uploaded(2),
        STATE_C(3),
        Error_Invoice_Upload(4)
    }

}

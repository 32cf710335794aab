/*
 * Holds a Gson-decoded record with an id, active flag, push token and serial; created stays the
 * raw JSON string and is not parsed as a date.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LogoutResponse(

    @SerializedName("created")
    var created: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("isActive")
    var isActive: Boolean,
    @SerializedName("pushToken")
    var pushToken: String,
    @SerializedName("serial")
    var serial: String

): Serializable

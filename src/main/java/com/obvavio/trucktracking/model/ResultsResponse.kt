/*
 * Generic response envelope that pairs a typed data payload with a message, a success flag and a
 * numeric code.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ResultsResponse <T>(
    @SerializedName("data" ) val data:T,
    @SerializedName("message") var message:String,
    @SerializedName("success") val success:Boolean,
    @SerializedName("code") val code:Int
) : Serializable

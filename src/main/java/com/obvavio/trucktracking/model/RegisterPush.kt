/*
 * Holds one device's hardware and identity details, together with a driver id and a push token,
 * for Gson to map to and from JSON. Each @SerializedName key matches its Kotlin property name.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property is a non-null, mutable var that must be passed to the constructor. The class
 * implements Serializable, so an instance can go wherever Java serialization is needed.
 */
data class RegisterPush (

    @SerializedName("board") var board : String,
    @SerializedName("bootLoader") var bootLoader : String,
    @SerializedName("device") var device : String,
    @SerializedName("display") var display : String,
    @SerializedName("driverId") var driverId : Int,
    @SerializedName("hardware") var hardware : String,
    @SerializedName("id") var id : Int,
    @SerializedName("imei") var imei : String,
    @SerializedName("isActive") var isActive : Boolean,
    @SerializedName("manufacturer") var manufacturer : String,
    @SerializedName("model") var model : String,
    @SerializedName("msisdn") var msisdn : String,
    @SerializedName("osVersion") var osVersion : String,
    @SerializedName("phoneNumber") var phoneNumber : String,
    @SerializedName("pushToken") var pushToken : String,
    @SerializedName("serial") var serial : String

) : Serializable

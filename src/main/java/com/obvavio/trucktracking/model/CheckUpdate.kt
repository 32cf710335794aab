/*
 * Carries a JSON record read through Gson, whose annotations tie each of the seven properties to
 * its same-named key, and it is Serializable.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * As a data class, two instances compare equal only when all seven values match.
 */
data class CheckUpdate(
    @SerializedName("description")
    var description: String,
    @SerializedName("forceUpdate")
    var forceUpdate: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("status")
    var status: Int,
    @SerializedName("radiusMeters")
    var radiusMeters: Int,
    @SerializedName("secondsSendLocation")
    var secondsSendLocation: Int,
    @SerializedName("version")
    var version: String
) : Serializable

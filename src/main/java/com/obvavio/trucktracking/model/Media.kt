/*
 * Holds one Gson-decoded media record; created and url stay raw strings.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Equality and hashCode cover all seven mutable properties, so editing one changes the hash.
 */
data class Media(
    @SerializedName("driverId")
    var driverId: Int,
    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("typeId")
    var typeId: Int,
    @SerializedName("created")
    var created: String,
    @SerializedName("url")
    var url: String,
    @SerializedName("userId")
    var userId: Int
):Serializable

/*
 * Holds a Gson-decoded package record whose localizations JSON array becomes a List of
 * Localization objects, serialized along with the package.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Copies share the same localizations list, since data class copy is shallow.
 */
data class Package(

    @SerializedName("id")
    var id: Int,
    @SerializedName("identifier")
    var identifier: String,
    @SerializedName("localizations")
    var localizations: List<Localization>,
    @SerializedName("qrCode")
    var qrCode: String,
    @SerializedName("qrCodeMediaId")
    var qrCodeMediaId: Int,
    @SerializedName("selectableInfo")
    var selectableInfo: String,
    @SerializedName("userId")
    var userId: Int

): Serializable

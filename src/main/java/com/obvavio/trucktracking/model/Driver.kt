/*
 * Holds one driver's profile as Gson decodes it, with each property bound to the JSON key named in
 * its SerializedName, and is Serializable so the record can pass through Java serialization.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializing a Driver succeeds only if each Localization and Media it holds is serializable too.
 */
data class Driver(
    @SerializedName("dateOfBirth")
    var dateOfBirth: String,
    @SerializedName("email")
    var email: String,
    @SerializedName("emailVerified")
    var emailVerified: Boolean,
    @SerializedName("hideRevenue")
    var hideRevenue: Boolean,
    @SerializedName("id")
    var id: Int,
    @SerializedName("idBloodType")
    var idBloodType: Int,
    @SerializedName("idGender")
    var idGender: Int,
    @SerializedName("localizations")
    var localizations: List<Localization>,
    @SerializedName("medias")
    var medias: List<Media>,
    @SerializedName("rating")
    var rating: Double,
    @SerializedName("roleId")
    var roleId: Int,
    @SerializedName("selectableInfo")
    var selectableInfo: String
): Serializable

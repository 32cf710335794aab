/*
 * Holds a user's profile as Gson reads it from JSON, including a token, with each property bound
 * to the key of the same name and the whole record Java-serializable.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializing an instance also serializes its Localization list, so those elements must be
 * Serializable too.
 */
data class UserInfo(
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
    @SerializedName("rating")
    var rating: Int,
    @SerializedName("roleId")
    var roleId: Int,
    @SerializedName("selectableInfo")
    var selectableInfo: String,
    @SerializedName("token")
    var token: String
) : Serializable

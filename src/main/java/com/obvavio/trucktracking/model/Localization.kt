/*
 * Holds one localized entry decoded by Gson; each annotation pins the JSON key, so renaming a
 * property leaves the wire format unchanged.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Must stay Serializable, since serializing a Package also serializes its localizations.
 */
data class Localization(

    @SerializedName("description")
    var description: String,
    @SerializedName("entityId")
    var entityId: Int,
    @SerializedName("id")
    var id: Int,
    @SerializedName("languageId")
    var languageId: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("lastName")
    var lastName: String,
    @SerializedName("firstName")
    var firstName: String,
    @SerializedName("fullName")
    var fullName: String

): Serializable

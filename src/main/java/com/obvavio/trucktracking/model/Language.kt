/*
 * Holds a language record decoded by Gson; unlike the other models it does not implement
 * Serializable.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName

data class Language(
    @SerializedName("code")
    var code: String,
    @SerializedName("created")
    var created: String,
    @SerializedName("description")
    var description: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("isActive")
    var isActive: Boolean
)

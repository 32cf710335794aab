/*
 * Holds one transport entry with its name and format strings, mapped by Gson to the JSON keys in
 * the annotations.
 */
package com.selderen.dotnetcoresignalrclient.model

import com.google.gson.annotations.SerializedName

data class AvailableTransport(
    @SerializedName("transferFormats")
    var transferFormats: MutableList<String>,
    @SerializedName("transport")
    var transport: String
)

/*
 * Describes a named map region as Gson decodes it: an outline of coordinates, a fill colour kept
 * as raw text, and an id.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class GeoRegion(
    @SerializedName("coordinates")
    var coordinates: List<Coordinate>,
    @SerializedName("fillColor")
    var fillColor: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String
): Serializable

/*
 * Maps one JSON point through Gson onto an Int id, Double lat and lng, and an Int geoRegionId.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Coordinate(
    @SerializedName("id")
    var id: Int,
    @SerializedName("lat")
    var lat: Double,
    @SerializedName("lng")
    var lng: Double,
    @SerializedName("geoRegionId")
    var geoRegionId: Int
) : Serializable

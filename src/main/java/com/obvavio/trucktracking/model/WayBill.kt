/*
 * Describes one waybill as Gson reads it from JSON: its delivery addresses, drivers, trucks,
 * packages and regions, plus a status code and a completion flag, all Java-serializable.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON key deliveryAddresses fills wayBillDeliveryAddresses, while isCompleted has no
 * annotation, so Gson matches it by its own name.
 */
data class WayBill(
    @SerializedName("id")
    var id: Int,
    @SerializedName("deliveryAddresses")
    var wayBillDeliveryAddresses: List<WayBillDeliveryAddresses>,
    @SerializedName("drivers")
    var drivers: List<Driver>,
    @SerializedName("geoRegions")
    var geoRegions: List<GeoRegion>,
    @SerializedName("identifier")
    var identifier: String,
    @SerializedName("localizations")
    var localizations: List<Any>,
    @SerializedName("packages")
    var packages: List<Package>,
    @SerializedName("selectableInfo")
    var selectableInfo: String,
    @SerializedName("status")
    var status: Int,
    @SerializedName("completedDeliveryAddressWaybills")
    var completedDeliveryAddressWaybills: String,
    @SerializedName("trucks")
    var trucks: List<Truck>,
    var isCompleted : Boolean
) : Serializable

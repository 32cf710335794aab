/*
 * Holds one waybill delivery address as Gson reads it from JSON: its coordinate, delivery
 * schedule, contact, packages, QR code media and invoice media.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson matches each property to the key in its SerializedName, so invoiceMedia reads the JSON key
 * invoiceMedias; Java serialization succeeds only if the nested Coordinate, Package, QrCodeMedia
 * and Media objects are Serializable too.
 */
data class WayBillDeliveryAddresses(
    @SerializedName("coordinate")
    var coordinate: Coordinate,
    @SerializedName("coordinateId")
    var coordinateId: Int,
    @SerializedName("deliveryTime")
    var deliveryTime: String,
    @SerializedName("deliveryDate")
    var deliveryDate: String,
    @SerializedName("created")
    var created: String,
    @SerializedName("deliveryType")
    var deliveryType: String,
    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("email")
    var email: String,
    @SerializedName("packages")
    var packages: List<Package>,
    @SerializedName("qrCode")
    var qrCode: String,
    @SerializedName("qrCodeMedia")
    var qrCodeMedia: QrCodeMedia,
    @SerializedName("qrCodeMediaId")
    var qrCodeMediaId: Int,
    @SerializedName("subWaybillId")
    var subWaybillId: Int,
    @SerializedName("status")
    var status: Int,
    @SerializedName("invoiceMedias")
    var invoiceMedia: List<Media>
):Serializable

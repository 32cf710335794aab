/*
 * Models one invoice media entry from JSON, tied to a driver id and a url.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Its invoiceMedia property nests another InvoiceMedia, so the generated equals, hashCode and
 * toString walk down that chain.
 */
data class InvoiceMedia(
    @SerializedName("driverId")
    var driverId: Int,
    @SerializedName("id")
    var id: Int,
    @SerializedName("isActive")
    var isActive: Boolean,
    @SerializedName("name")
    var name: String,
    @SerializedName("typeId")
    var typeId: Int,
    @SerializedName("invoiceMediaId")
    var invoiceMediaId: Int,
    @SerializedName("invoiceMedia")
    var invoiceMedia: InvoiceMedia,
    @SerializedName("url")
    var url: String
): Serializable

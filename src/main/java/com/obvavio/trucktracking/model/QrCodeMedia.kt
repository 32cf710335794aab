/*
 * Holds a Gson-decoded media record shaped like Media but without driverId or created, each JSON
 * key fixed by its annotation.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class QrCodeMedia(

    @SerializedName("id")
    var id: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("typeId")
    var typeId: Int,
    @SerializedName("url")
    var url: String,
    @SerializedName("userId")
    var userId: Int

): Serializable

/*
 * Holds one JSON record that Gson maps onto its properties, binding each property to the key named
 * in its @SerializedName annotation. Implementing java.io.Serializable lets an instance be written
 * whole through Java object serialization.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * As a data class, equals, hashCode and copy are built from all fourteen constructor properties,
 * so two instances match only when every field matches.
 */
data class ActiveWayBill(
    @SerializedName("activeWayBillId")
    var activeWayBillId: Int,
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
    @SerializedName("isActive")
    var isActive: Boolean,
    @SerializedName("rating")
    var rating: Int,
    @SerializedName("roleId")
    var roleId: Int,
    @SerializedName("selectableInfo")
    var selectableInfo: String,
    @SerializedName("signalRConnectionId")
    var signalRConnectionId: String,
    @SerializedName("signalRUserId")
    var signalRUserId: String
    ) : Serializable

/*
 * Describes one truck's engine, fuel use, registration and identifiers as a Gson-mapped,
 * Serializable record.
 */
package com.obvavio.trucktracking.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * localizations and medias are typed List<Any>, so Gson fills them with generic values built from
 * the JSON elements, such as maps for objects, rather than with model classes.
 */
data class Truck (

  @SerializedName("cubicCapacity"        ) var cubicCapacity        : Double       ,
  @SerializedName("fuelConsumptionKPL"   ) var fuelConsumptionKPL   : Double       ,
  @SerializedName("horsePower"           ) var horsePower           : Int          ,
  @SerializedName("id"                   ) var id                   : Int          ,
  @SerializedName("immatriculationNumber") var immatriculationNumber: String       ,
  @SerializedName("localizations"        ) var localizations        : List<Any>    ,
  @SerializedName("medias"               ) var medias               : List<Any>    ,
  @SerializedName("selectableInfo"       ) var selectableInfo       : String       ,
  @SerializedName("truckIdentifier"      ) var truckIdentifier      : String

) : Serializable

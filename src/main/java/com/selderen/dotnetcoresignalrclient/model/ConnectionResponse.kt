/*
 * Gson-mapped connection reply holding an id string, an integer version and a list of transport
 * entries, each parsed into an AvailableTransport.
 */
package com.selderen.dotnetcoresignalrclient.model

import com.google.gson.annotations.SerializedName

data class ConnectionResponse(
    @SerializedName("availableTransports")
    var availableTransports: MutableList<AvailableTransport>,
    @SerializedName("connectionId")
    var connectionId: String,
    @SerializedName("negotiateVersion")
    var negotiateVersion: Int
)

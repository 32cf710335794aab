/*
 * Mutable holder for a SignalR message's type, invocationId, nonBlocking flag, target and Gson
 * arguments, all null until set.
 */
package com.selderen.dotnetcoresignalrclient

import com.google.gson.JsonElement

class SignalRMessage {
    var type: Int? = null

    var invocationId: String? = null

    var nonBlocking: Boolean? = null

    var target: String? = null

    var arguments: Array<JsonElement>? = null
}

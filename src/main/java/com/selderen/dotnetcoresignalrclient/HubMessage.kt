/*
 * Read-only message with an optional invocationId, a target and Gson arguments, the last two
 * defaulting to empty.
 */
package com.selderen.dotnetcoresignalrclient

import com.google.gson.JsonElement

class HubMessage(
    val invocationId: String? = null,
    val target: String = "",
    val arguments: Array<JsonElement> = arrayOf())

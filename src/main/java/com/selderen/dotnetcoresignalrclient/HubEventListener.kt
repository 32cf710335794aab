/*
 * A single callback that receives each HubMessage delivered as an event.
 */
package com.selderen.dotnetcoresignalrclient

interface HubEventListener {
    fun onEventMessage(message: HubMessage)
}

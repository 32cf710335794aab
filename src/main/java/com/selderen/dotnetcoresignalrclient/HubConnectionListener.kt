/*
 * Callbacks for a hub connection's connect, disconnect, incoming message and error events.
 */
package com.selderen.dotnetcoresignalrclient

interface HubConnectionListener {
    fun onConnected()
    fun onDisconnected()
    fun onMessage(message: HubMessage)
    fun onError(exception: Exception)
}

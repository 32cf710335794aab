package com.selderen.dotnetcoresignalrclient

/**
 * A connection to a SignalR hub. Listeners hear the connection's state, its messages and errors;
 * event listeners hear the invocations of one target.
 */
interface HubConnection {
    val isConnected: Boolean
    fun connect()
    fun disconnect()
    fun invoke(method: String, vararg args: Any)
    fun addListener(listener: HubConnectionListener)
    fun removeListener(listener: HubConnectionListener)
    fun subscribeToEvent(event: String, eventListener: HubEventListener)
    fun unSubscribeFromEvent(event: String, eventListener: HubEventListener)
}

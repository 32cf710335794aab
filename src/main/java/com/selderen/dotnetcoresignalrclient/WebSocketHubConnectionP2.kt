/*
 * Moves through negotiate, socket open, handshake and then message dispatch, each step started
 * from the callback of the one before, on OkHttp threads. The connecting, handshakeDone and
 * webSocket fields are read and written under this object's monitor; connect, disconnect, fail,
 * handshake and onClosed are where they change. Listener lists are copy-on-write, so they can
 * change while a callback iterates them.
 */
package com.selderen.dotnetcoresignalrclient

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selderen.dotnetcoresignalrclient.model.ConnectionResponse
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * ASP.NET Core SignalR over a WebSocket with the JSON hub protocol: negotiate, open the socket
 * with the connection id, send the handshake, then exchange records that each end with 0x1E.
 * Listeners are called on OkHttp's threads.
 */
class WebSocketHubConnectionP2(private val hubUrl: String, private val authHeader: String) : HubConnection {
    private val client = OkHttpClient()
    private val gson = Gson()
    private val listeners = CopyOnWriteArrayList<HubConnectionListener>()
    /**
     * There is one list per invocation target; only listeners under a message's target hear it.
     */
    private val eventListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<HubEventListener>>()
    private var webSocket: WebSocket? = null
    /**
     * This is true from connect until the handshake succeeds or the attempt fails or closes, and
     * it blocks a second connect meanwhile.
     */
    private var connecting = false
    private var handshakeDone = false

    override val isConnected: Boolean
        @Synchronized get() = handshakeDone

    /** Opens no second socket while connected or connecting. */
    override fun connect() {
        synchronized(this) {
            if (connecting || handshakeDone) return
            connecting = true
        }
        val negotiate = Request.Builder()
            .url(hubUrl.trimEnd('/') + "/negotiate")
            .header("Authorization", authHeader)
            .post(ByteArray(0).toRequestBody())
            .build()
        client.newCall(negotiate).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = fail(e)

            override fun onResponse(call: Call, response: Response) {
                // use closes the response; a non-2xx reply or a missing body fails with the status
                // code, e.g. "Negotiate failed: HTTP 401".
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                    ?: return fail(IOException("Negotiate failed: HTTP ${response.code}"))
                val connectionId = gson.fromJson(body, ConnectionResponse::class.java).connectionId
                val request = Request.Builder()
                    .url("$hubUrl?id=$connectionId")
                    .header("Authorization", authHeader)
                    .build()
                synchronized(this@WebSocketHubConnectionP2) {
                    webSocket = client.newWebSocket(request, socketListener)
                }
            }
        })
    }

    override fun disconnect() {
        val socket = synchronized(this) {
            connecting = false
            handshakeDone = false
            // The socket is taken and cleared under the lock but closed outside it, with the
            // normal closure code 1000.
            webSocket.also { webSocket = null }
        }
        socket?.close(1000, null)
    }

    /** Sends a non-blocking invocation of method with args. */
    override fun invoke(method: String, vararg args: Any) {
        // invoke("Update", 1, "a") sends {"type":1,"target":"Update","arguments":[1,"a"]} followed
        // by the separator.
        val record = JsonObject()
        record.addProperty("type", INVOCATION)
        record.addProperty("target", method)
        record.add("arguments", gson.toJsonTree(args))
        // With no socket yet, the safe call drops the record without error.
        synchronized(this) { webSocket }?.send(gson.toJson(record) + SEPARATOR)
    }

    override fun addListener(listener: HubConnectionListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: HubConnectionListener) {
        listeners.remove(listener)
    }

    override fun subscribeToEvent(event: String, eventListener: HubEventListener) {
        eventListeners.getOrPut(event) { CopyOnWriteArrayList() }.add(eventListener)
    }

    override fun unSubscribeFromEvent(event: String, eventListener: HubEventListener) {
        eventListeners[event]?.remove(eventListener)
    }

    /**
     * Resetting all three fields lets a later connect start over.
     */
    private fun fail(exception: Exception) {
        synchronized(this) {
            connecting = false
            handshakeDone = false
            webSocket = null
        }
        listeners.forEach { it.onError(exception) }
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The handshake must be the first record sent, ended by the separator like every
            // other.
            webSocket.send("{\"protocol\":\"json\",\"version\":1}$SEPARATOR")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // One frame may hold several records, each ended by the separator; the blank piece
            // after the last one is skipped.
            for (record in text.split(SEPARATOR).filter { it.isNotBlank() }) {
                val message = gson.fromJson(record, SignalRMessage::class.java)
                // Until handshakeDone is set, each record is taken as the handshake reply.
                if (!isConnected) {
                    handshake(webSocket, record)
                } else if (message.type == INVOCATION) {
                    val hubMessage = HubMessage(message.invocationId, message.target.orEmpty(), message.arguments ?: arrayOf())
                    listeners.forEach { it.onMessage(hubMessage) }
                    eventListeners[hubMessage.target]?.forEach { it.onEventMessage(hubMessage) }
                } else if (message.type == CLOSE) {
                    webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoing the close lets the closing finish, so onClosed runs.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@WebSocketHubConnectionP2) {
                connecting = false
                handshakeDone = false
                // The field is cleared only if it still holds this socket, so a newer socket from
                // a later connect is kept.
                if (this@WebSocketHubConnectionP2.webSocket === webSocket) this@WebSocketHubConnectionP2.webSocket = null
            }
            listeners.forEach { it.onDisconnected() }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            fail(if (t is Exception) t else Exception(t))
        }
    }

    /** The server's first record answers the handshake: {} or {"error": …}. */
    private fun handshake(webSocket: WebSocket, record: String) {
        val error = gson.fromJson(record, JsonObject::class.java)?.get("error")?.asString
        if (error != null) {
            // cancel drops the socket at once, without a closing exchange.
            webSocket.cancel()
            fail(IOException("Handshake failed: $error"))
            return
        }
        synchronized(this) {
            connecting = false
            handshakeDone = true
        }
        listeners.forEach { it.onConnected() }
    }

    companion object {
        private const val SEPARATOR = '\u001e'
        private const val INVOCATION = 1
        private const val CLOSE = 7
    }
}

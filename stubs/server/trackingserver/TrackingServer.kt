// Stand-in for the company's tracking server (its REST API and its SignalR hub), which can't be had
// here. It runs in-process on this machine (OkHttp's MockWebServer carries the HTTP and the
// WebSocket), keeps its data in memory, loaded from stubs/server/seed.json and the pictures in
// stubs/server/media/, and answers in the app's own JSON shapes. The app reaches it through the
// setting Constants.ServerSetting.
package trackingserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class TrackingServer(private val seedFile: File = File("stubs/server/seed.json")) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server = MockWebServer()
    private lateinit var data: JsonObject
    private val tokens = mutableMapOf<String, Int>()
    private val media = mutableMapOf<String, ByteArray>()
    private val hubSockets = CopyOnWriteArrayList<Pair<Int, WebSocket>>()

    /** Each TrackLocation the hub received, per driver id: (lat, lng, waybillId). */
    val trackedLocations = mutableMapOf<Int, MutableList<List<String>>>()

    /** Each push registration per driver id: pushToken and serial. */
    val pushRegistrations = mutableMapOf<Int, Map<String, String>>()

    /** Each request as "METHOD path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The active waybill per driver id. */
    val activeWaybills = mutableMapOf<Int, Int>()

    /** While true, every call gets 503, as when the server is down. */
    @Volatile
    var outage = false

    val url: String
        get() = server.url("/").toString().trimEnd('/')

    fun start(): TrackingServer {
        reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@TrackingServer) { route(request) }
        }
        server.start()
        return this
    }

    fun shutdown() = server.shutdown()

    /** Back to the seed: data, tokens and everything recorded. */
    @Synchronized
    fun reset() {
        data = JsonParser.parseString(seedFile.readText()).asJsonObject
        tokens.clear(); media.clear(); trackedLocations.clear(); pushRegistrations.clear(); activeWaybills.clear()
        requests.clear()
        outage = false
        seedFile.resolveSibling("media").listFiles()?.forEach { media[it.name] = it.readBytes() }
        hubSockets.forEach { it.second.close(1000, null) }
        hubSockets.clear()
    }

    /** Sets the version that App/checkUpdates reports, and whether it is forced. */
    @Synchronized
    fun setAppVersion(version: String, forceUpdate: Int) {
        data.getAsJsonObject("app").addProperty("version", version)
        data.getAsJsonObject("app").addProperty("forceUpdate", forceUpdate)
    }

    /** Ends every token, as an expired session. */
    @Synchronized
    fun expireSessions() = tokens.clear()

    /** Sends an event to every hub connection, as the server's hub does. */
    fun sendEvent(target: String, vararg arguments: Any) {
        val record = JsonObject().apply {
            addProperty("type", 1); addProperty("target", target); add("arguments", gson.toJsonTree(arguments))
        }
        hubSockets.forEach { it.second.send(gson.toJson(record) + SEPARATOR) }
    }

    fun hubConnectionCount() = hubSockets.size

    @Synchronized
    fun driver(email: String): JsonObject? = drivers().firstOrNull { it["email"].asString == email }

    private fun drivers() = data.getAsJsonArray("drivers").map { it.asJsonObject }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/api/")
        val method = request.method!!
        requests.add("$method $path")
        if (outage) return MockResponse().setResponseCode(503)
        when {
            method == "POST" && path == "Driver/authenticate" -> return authenticate(json(request))
            method == "POST" && path == "App/checkUpdates" -> return ok(data.getAsJsonObject("app").deepCopy().apply { addProperty("status", 1) })
            method == "GET" && path.startsWith("media/") ->
                return media[path.removePrefix("media/")]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        val driverId = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]
            ?: return MockResponse().setResponseCode(401).setBody(envelope(null, "Unauthorized", false, 401))
        val driver = drivers().first { it["id"].asInt == driverId }
        return when {
            method == "POST" && path == "App/registerPush" -> registerPush(driverId, json(request))
            method == "POST" && path == "App/logout" -> logout(request, driverId)
            method == "GET" && path == "waybill/minList" -> ok(JsonArray().apply { waybills(driver).forEach { add(withCounts(it)) } })
            method == "GET" && path == "driver/setActiveWayBill" -> setActive(driver, request.requestUrl!!.queryParameter("waybillId")?.toIntOrNull())
            method == "POST" && path == "waybill/scanQR" -> scanQr(driver, json(request)["qrCode"]?.asString)
            method == "POST" && path == "waybill/uploadInvoice" -> uploadInvoice(driver, request)
            method == "DELETE" && path.startsWith("driver/") -> deleteDriver(path.removePrefix("driver/").toIntOrNull())
            method == "GET" && path == "Language/list" -> ok(data.getAsJsonArray("languages"))
            method == "POST" && path == "driver/setLanguage" ->
                ok(data.getAsJsonArray("languages").first { it.asJsonObject["id"].asInt == driver["languageId"].asInt })
            method == "POST" && path == "hubs/driverHub/negotiate" -> ok(negotiation(), raw = true)
            method == "GET" && path == "hubs/driverHub" -> MockResponse().withWebSocketUpgrade(hubListener(driverId))
            else -> MockResponse().setResponseCode(404).setBody(envelope(null, "Not found", false, 404))
        }
    }

    private fun authenticate(body: JsonObject): MockResponse {
        val driver = drivers().firstOrNull {
            it["email"].asString == body["email"]?.asString && it["password"].asString == body["password"]?.asString
        } ?: return MockResponse().setBody(envelope(null, "Wrong email or password", false, 401))
        val token = UUID.randomUUID().toString()
        tokens[token] = driver["id"].asInt
        val user = JsonObject().apply {
            for (key in listOf("id", "email", "dateOfBirth", "roleId")) add(key, driver[key])
            addProperty("token", token); addProperty("emailVerified", true); add("localizations", JsonArray())
        }
        return ok(user)
    }

    private fun registerPush(driverId: Int, body: JsonObject): MockResponse {
        val pushToken = body["pushToken"]?.asString ?: return ok(null, "pushToken is missing", false)
        pushRegistrations[driverId] = mapOf("pushToken" to pushToken, "serial" to body["serial"]?.asString.orEmpty())
        return ok(JsonObject().apply {
            addProperty("id", driverId * 100); addProperty("driverId", driverId); addProperty("isActive", true)
            addProperty("pushToken", pushToken); addProperty("serial", body["serial"]?.asString)
        })
    }

    private fun logout(request: RecordedRequest, driverId: Int): MockResponse {
        tokens.remove(request.getHeader("Authorization")!!.removePrefix("Bearer "))
        val body = json(request)
        return ok(JsonObject().apply {
            addProperty("id", driverId); addProperty("isActive", false); addProperty("created", now())
            addProperty("serial", body["serial"]?.asString); addProperty("pushToken", body["pushToken"]?.asString)
        })
    }

    private fun setActive(driver: JsonObject, waybillId: Int?): MockResponse {
        if (waybills(driver).none { it["id"].asInt == waybillId }) return ok(null, "Unknown waybill", false)
        activeWaybills[driver["id"].asInt] = waybillId!!
        return ok(JsonObject().apply {
            addProperty("activeWayBillId", waybillId); addProperty("isActive", true)
            for (key in listOf("id", "email", "dateOfBirth", "roleId")) add(key, driver[key])
        })
    }

    private fun scanQr(driver: JsonObject, qrCode: String?): MockResponse {
        val waybill = waybills(driver).firstOrNull { waybill ->
            waybill.getAsJsonArray("deliveryAddresses").any { it.asJsonObject["qrCode"].asString == qrCode }
        } ?: return ok(null, "No waybill has the QR code $qrCode", false)
        return ok(withCounts(waybill))
    }

    private fun uploadInvoice(driver: JsonObject, request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        var subWaybillId: Int? = null
        val files = mutableListOf<Pair<String, ByteArray>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val body = part.body.readByteArray()
                if ("name=\"subWaybillId\"" in disposition) subWaybillId = String(body).trim().toIntOrNull()
                else files.add(Regex("filename=\"([^\"]*)\"").find(disposition)!!.groupValues[1] to body)
            }
        }
        val address = waybills(driver).flatMap { it.getAsJsonArray("deliveryAddresses").map { a -> a.asJsonObject } }
            .firstOrNull { it["subWaybillId"].asInt == subWaybillId }
            ?: return ok(null, "Unknown sub-waybill $subWaybillId", false)
        if (files.isEmpty()) return ok(null, "No invoice picture was sent", false)
        val medias = JsonArray()
        files.forEachIndexed { index, (fileName, bytes) ->
            val name = "${subWaybillId}-${index}-$fileName"
            media[name] = bytes
            medias.add(JsonObject().apply {
                addProperty("id", media.size); addProperty("name", name); addProperty("url", "/api/media/$name")
                addProperty("typeId", 1); add("driverId", driver["id"]); add("userId", driver["id"]); addProperty("created", now())
            })
        }
        address.addProperty("status", DONE_INVOICE_UPLOADED)
        address.addProperty("created", now())
        address.add("invoiceMedias", medias)
        return ok(address)
    }

    private fun deleteDriver(driverId: Int?): MockResponse {
        val drivers = data.getAsJsonArray("drivers")
        val driver = drivers.firstOrNull { it.asJsonObject["id"].asInt == driverId } ?: return MockResponse().setResponseCode(404)
        drivers.remove(driver)
        tokens.values.removeAll { it == driverId }
        return MockResponse().setBody("{}")
    }

    /**
     * Whatever negotiateVersion the client asks for, the answer is always version 0 with no
     * connectionToken. A current ASP.NET Core SignalR server answers a client that asks for
     * version 1 with version 1 and a connectionToken distinct from the connectionId.
     */
    private fun negotiation() = JsonObject().apply {
        addProperty("connectionId", UUID.randomUUID().toString()); addProperty("negotiateVersion", 0)
        add("availableTransports", JsonParser.parseString("""[{"transport":"WebSockets","transferFormats":["Text","Binary"]}]"""))
    }

    /** The JSON hub protocol: the handshake, then TrackLocation invocations kept per driver. */
    private fun hubListener(driverId: Int) = object : WebSocketListener() {
        private var handshakeDone = false

        // This hub never sends ping records of its own once a connection opens, unlike an ASP.NET
        // Core SignalR hub, which by default pings each connection every 15 seconds; a client
        // keeping the default 30-second server timeout may therefore drop a connection here that
        // carries no traffic.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            hubSockets.add(driverId to webSocket)
        }

        // Only the handshake and TrackLocation invocations are acted on here: ping (type 6) and
        // close (type 7) records are dropped, and an invocation that carries an invocationId gets
        // no completion record back. An ASP.NET Core SignalR hub answers such an invocation with a
        // type 3 completion once the method returns, so a client that invokes rather than sends
        // will wait here without a result.
        override fun onMessage(webSocket: WebSocket, text: String) {
            for (record in text.split(SEPARATOR).filter { it.isNotBlank() }) {
                val message = JsonParser.parseString(record).asJsonObject
                if (!handshakeDone) {
                    handshakeDone = message["protocol"]?.asString == "json"
                    webSocket.send((if (handshakeDone) "{}" else """{"error":"Only the json protocol is served"}""") + SEPARATOR)
                } else if (message["type"]?.asInt == 1 && message["target"]?.asString == "TrackLocation") {
                    synchronized(this@TrackingServer) {
                        trackedLocations.getOrPut(driverId) { mutableListOf() }
                            .add(message.getAsJsonArray("arguments").map { it.asString })
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            hubSockets.removeAll { it.second === webSocket }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            hubSockets.removeAll { it.second === webSocket }
        }
    }

    private fun waybills(driver: JsonObject) = driver.getAsJsonArray("waybills").map { it.asJsonObject }

    /** A waybill as the app reads it: completedDeliveryAddressWaybills counted from the statuses. */
    private fun withCounts(waybill: JsonObject) = waybill.deepCopy().apply {
        val done = getAsJsonArray("deliveryAddresses").count { it.asJsonObject["status"].asInt == DONE_INVOICE_UPLOADED }
        addProperty("completedDeliveryAddressWaybills", done.toString())
        for (list in listOf("drivers", "geoRegions", "localizations", "packages", "trucks")) add(list, JsonArray())
    }

    private fun json(request: RecordedRequest): JsonObject =
        JsonParser.parseString(request.body.clone().readUtf8().ifBlank { "{}" }).asJsonObject

    private fun ok(value: Any?, message: String = "", success: Boolean = true, raw: Boolean = false): MockResponse {
        val body = if (raw) gson.toJson(value) else envelope(value, message, success, if (success) 200 else 400)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(withAbsoluteMediaUrls(body))
    }

    private fun envelope(value: Any?, message: String, success: Boolean, code: Int) = gson.toJson(JsonObject().apply {
        add("data", gson.toJsonTree(value)); addProperty("message", message); addProperty("success", success); addProperty("code", code)
    })

    private fun withAbsoluteMediaUrls(body: String) = body.replace("\"/api/media/", "\"$url/api/media/")

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date())

    companion object {
        private const val SEPARATOR = '\u001e'
        private const val DONE_INVOICE_UPLOADED = 2
    }
}

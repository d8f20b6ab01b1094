// Stand-in for the OpenClaw gateway (protocol 3), for runs and tests on this machine; the real one is
// a Node server that runs LLM agents and is not rebuilt here. It checks the token and the device's
// Ed25519 signature, keeps unknown devices waiting for `approve <requestId>`, and answers from its
// own state; its "agent" answers a chat message by describing it, streamed as chat events.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubError(val code: String, message: String, val details: Map<String, Any>? = null) : Exception(message)

class StubGateway(private val token: String? = null) {
    private val gson = Gson()
    private val server = MockWebServer()
    private val startedAt = System.currentTimeMillis()
    private val paired = ConcurrentHashMap.newKeySet<String>()
    private val pairingRequests = ConcurrentHashMap<String, String>()
    private val connections = CopyOnWriteArrayList<Connection>()
    private val sessions = ConcurrentHashMap<String, MutableList<Map<String, Any>>>()
    private val config = JsonParser.parseString("""{"agents":{"defaults":{"model":{"primary":"stub/echo"}}},"models":{"providers":{"stub":{}}}}""").asJsonObject
    private val models = listOf(mapOf("id" to "echo", "name" to "Echo", "provider" to "stub"), mapOf("id" to "reverse", "name" to "Reverse", "provider" to "mirror"))
    private val skills = mapOf("weather" to "查询天气", "summarize" to "总结长文本")

    /** When set, chat.send starts a run that never ends. */
    @Volatile
    var holdRuns = false

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Connection())
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "ws://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    fun approve(requestId: String): Boolean = pairingRequests.remove(requestId)?.let(paired::add) != null

    @Synchronized
    fun configJson(): JsonObject = config.deepCopy()

    /** Applies a JSON merge patch, as another client's config.patch would. */
    @Synchronized
    fun patchConfig(raw: String) = merge(config, JsonParser.parseString(raw).asJsonObject)

    private fun merge(target: JsonObject, patch: JsonObject) {
        for ((key, value) in patch.entrySet()) when {
            value.isJsonNull -> target.remove(key)
            value.isJsonObject -> merge(target[key]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject().also { target.add(key, it) }, value.asJsonObject)
            else -> target.add(key, value)
        }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun configHash() = sha256(configJson().toString().toByteArray())

    private fun JsonObject.obj(key: String): JsonObject = get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun JsonObject.text(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun message(role: String, text: String) =
        mapOf("role" to role, "content" to listOf(mapOf("type" to "text", "text" to text)), "timestamp" to System.currentTimeMillis())

    private fun chatEvent(runId: String, sessionKey: String, state: String, text: String) = connections.filter { it.presence != null }.forEach {
        val payload = mapOf("runId" to runId, "sessionKey" to sessionKey, "state" to state, "message" to message("assistant", text))
        it.send(mapOf("type" to "event", "event" to "chat", "payload" to payload))
    }

    /** The agent's answer, by the primary model: the message reversed, or described. */
    private fun reply(sessionKey: String, runId: String, text: String) {
        val model = configJson().obj("agents").obj("defaults").obj("model").text("primary")
        val reply = "[$model] " + if (model.endsWith("/reverse")) text.reversed() else "「$text」共 ${text.length} 个字"
        for (end in 4 until reply.length step 4) chatEvent(runId, sessionKey, "delta", reply.take(end))
        sessions.getValue(sessionKey).add(message("assistant", reply))
        chatEvent(runId, sessionKey, "final", reply)
    }

    private inner class Connection : WebSocketListener() {
        private val nonce = UUID.randomUUID().toString()
        private var socket: WebSocket? = null

        @Volatile
        var presence: Map<String, Any>? = null

        fun send(frame: Any) = socket?.send(gson.toJson(frame))

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            connections.add(this)
            send(mapOf("type" to "event", "event" to "connect.challenge", "payload" to mapOf("nonce" to nonce, "ts" to System.currentTimeMillis())))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = JsonParser.parseString(text).asJsonObject
            val (method, params) = request.text("method") to request.obj("params")
            var after: (() -> Unit)? = null
            val response = try {
                val payload = if (presence == null) connect(method, params) else handle(method, params) { after = it }
                mapOf("ok" to true, "payload" to payload)
            } catch (e: StubError) {
                mapOf("ok" to false, "error" to mapOf("code" to e.code, "message" to e.message, "details" to e.details))
            }
            send(response + mapOf("type" to "res", "id" to request.text("id")))
            if (presence == null) webSocket.close(1008, null)
            after?.invoke()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            connections.remove(this)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections.remove(this)
        }

        private fun connect(method: String, params: JsonObject): Any {
            if (method != "connect" || (params["minProtocol"]?.asInt ?: 0) > 3 || (params["maxProtocol"]?.asInt ?: 0) < 3) throw StubError("INVALID_REQUEST", "connect with protocol 3 first")
            val given = params.obj("auth").text("token")
            if (token != null && given != token) throw StubError("INVALID_REQUEST", "unauthorized: gateway token mismatch")
            val (device, client) = params.obj("device") to params.obj("client")
            val raw = Base64.getUrlDecoder().decode(device.text("publicKey"))
            val deviceId = device.text("id")
            if (raw.size != 32 || sha256(raw) != deviceId || device.text("nonce") != nonce) throw StubError("INVALID_REQUEST", "device identity mismatch")
            val scopes = params["scopes"]?.asJsonArray?.joinToString(",") { it.asString }
            val signed = listOf("v2", deviceId, client.text("id"), client.text("mode"), params.text("role"), scopes, device.text("signedAt"), given, nonce).joinToString("|")
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + raw))
            val valid = Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(signed.toByteArray())
                runCatching { verify(Base64.getUrlDecoder().decode(device.text("signature"))) }.getOrDefault(false)
            }
            if (!valid) throw StubError("INVALID_REQUEST", "device signature invalid")
            if (deviceId !in paired) {
                val requestId = pairingRequests.entries.firstOrNull { it.value == deviceId }?.key ?: UUID.randomUUID().toString().also {
                    pairingRequests[it] = deviceId
                    println("pairing request $it from device $deviceId; type: approve $it")
                }
                throw StubError("NOT_PAIRED", "pairing required", mapOf("requestId" to requestId))
            }
            presence = mapOf("clientId" to client.text("id"), "platform" to client.text("platform"), "mode" to client.text("mode"), "deviceId" to deviceId)
            return mapOf("type" to "hello-ok", "protocol" to 3)
        }

        private fun handle(method: String, params: JsonObject, then: (() -> Unit) -> Unit): Any {
            val sessionKey = params.text("sessionKey")
            val uptimeMs = System.currentTimeMillis() - startedAt
            return when (method) {
                "chat.history" -> mapOf("messages" to sessions[sessionKey].orEmpty().toList().takeLast(params["limit"]?.asInt ?: 200))
                "chat.subscribe" -> mapOf("sessionKey" to sessionKey)
                "chat.send" -> {
                    val (text, runId) = params.text("message") to UUID.randomUUID().toString()
                    sessions.getOrPut(sessionKey) { CopyOnWriteArrayList() }.add(message("user", text))
                    if (!holdRuns) then { reply(sessionKey, runId, text) }
                    mapOf("runId" to runId, "status" to "started")
                }
                "status" -> mapOf("uptimeMs" to uptimeMs, "sessions" to sessions.size, "connections" to connections.count { it.presence != null })
                "health" -> mapOf("ok" to true, "uptimeMs" to uptimeMs)
                "system-presence" -> connections.mapNotNull { it.presence }
                "models.list" -> mapOf("models" to models)
                "config.get" -> mapOf("config" to configJson(), "hash" to configHash())
                "config.patch" -> synchronized(this@StubGateway) {
                    if (params.text("baseHash") != configHash()) throw StubError("INVALID_REQUEST", "config changed since last load; re-run config.get")
                    patchConfig(params.text("raw"))
                    mapOf("hash" to configHash())
                }
                "skills.status" -> {
                    val entries = configJson().obj("skills").obj("entries")
                    mapOf("skills" to skills.map { (key, about) -> mapOf("name" to key, "skillKey" to key, "description" to about, "disabled" to (entries.obj(key).text("enabled") == "false")) })
                }
                "agent.identity.get" -> mapOf("name" to "Stub", "avatar" to AVATAR)
                else -> throw StubError("INVALID_REQUEST", "unknown method: $method")
            }
        }
    }

    private companion object {
        val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

        /** A 1×1 PNG, the agent's avatar. */
        const val AVATAR = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}

/*
 * Runs one WebSocket session to the gateway. The listener answers the server's connect.challenge
 * event with a signed connect request, and the state becomes Connected only when that request
 * succeeds. Each request gets a random UUID id and a CompletableDeferred kept in pending until a
 * res frame with that id completes it; other events go to the events flow. Listener callbacks
 * first compare themselves with the listener field, so a replaced or disconnected socket cannot
 * change state. disconnect() and socket closure fail all pending requests.
 */
package com.dorletec.openclawmanager.data.gateway

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** 网关返回的错误（code、message 与 details）。 */
class GatewayException(val code: String?, message: String, val details: JsonObject? = null) : Exception(message)

/**
 * OpenClaw gateway（协议 3）的 WebSocket 客户端：收到 connect.challenge 后发送签名的 connect，
 * 之后按 id 匹配请求与响应，并转发事件。
 */
class GatewayClient(
    private val url: String,
    token: String?,
    private val identity: DeviceIdentity,
) {
    /**
     * Blank tokens become null, so an empty token and no token are sent and signed the same way.
     */
    private val token = token?.takeIf { it.isNotBlank() }
    private val gson = Gson()
    /**
     * Keyed by request id. Entries are removed when answered, when the send is refused, or by
     * failPending.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
    @Volatile private var socket: WebSocket? = null

    @Volatile private var listener: Listener? = null

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState = _connectionState.asStateFlow()

    /**
     * The extra buffer lets tryEmit succeed without suspending while up to 256 events wait for
     * slow collectors. Past that, tryEmit returns false and the event is dropped. With no
     * subscribers, an emitted event is simply lost.
     */
    private val _events = MutableSharedFlow<Pair<String, JsonObject>>(extraBufferCapacity = 256)

    /** 事件名与 payload。 */
    val events = _events.asSharedFlow()

    /**
     * A malformed URL makes Request.Builder throw IllegalArgumentException. That becomes an Error
     * whose text contains the exception class name, which ConnectErrorHelper matches on.
     */
    fun connect() {
        _connectionState.value = ConnectionState.Connecting
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            _connectionState.value = ConnectionState.Error(e.toString())
            return
        }
        // The Listener is assigned to listener before newWebSocket runs, so its first callback
        // already passes the identity check.
        socket = http.newWebSocket(request, Listener().also { listener = it })
    }

    /**
     * Clearing listener makes the old listener's onClosed return early, so this Disconnected state
     * is not replaced.
     */
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        listener = null
        failPending(GatewayException("UNAVAILABLE", "disconnected"))
        _connectionState.value = ConnectionState.Disconnected
    }

    /** 发送请求并等待其响应的 payload；失败时抛出 [GatewayException]。 */
    suspend fun request(method: String, params: Any? = null): JsonElement =
        send(socket ?: throw GatewayException("UNAVAILABLE", "not connected"), method, params).await()

    /**
     * The deferred is registered before sending, so a fast response always finds it. If OkHttp
     * refuses the frame, the deferred fails at once. Null params are sent as an empty object.
     */
    private fun send(ws: WebSocket, method: String, params: Any?): CompletableDeferred<JsonElement> {
        val id = UUID.randomUUID().toString()
        val result = CompletableDeferred<JsonElement>()
        pending[id] = result
        val frame = mapOf("type" to "req", "id" to id, "method" to method, "params" to (params ?: emptyMap<String, Any>()))
        if (!ws.send(gson.toJson(frame))) pending.remove(id)?.completeExceptionally(GatewayException("UNAVAILABLE", "socket closed"))
        return result
    }

    /**
     * Keys are snapshotted and each entry is removed before it is failed. An entry that a response
     * has just taken yields null and is skipped.
     */
    private fun failPending(error: Throwable) {
        pending.keys.toList().forEach { pending.remove(it)?.completeExceptionally(error) }
    }

    private inner class Listener : WebSocketListener() {
        /**
         * The signed string joins v2, device id, client id, mode, role, the comma-joined scopes,
         * signedAt, the token (empty if none) and the challenge nonce with '|'. The same signedAt
         * and nonce are sent next to the signature.
         */
        private fun handshake(ws: WebSocket, challenge: ConnectChallengePayload) {
            val client = ConnectClient()
            val role = "operator"
            val scopes = listOf("operator.read", "operator.write", "operator.admin")
            val signedAt = System.currentTimeMillis()
            val payload = listOf("v2", identity.id, client.id, client.mode, role, scopes.joinToString(","), signedAt, token.orEmpty(), challenge.nonce)
                .joinToString("|")
            val params = mapOf(
                "minProtocol" to 3,
                "maxProtocol" to 3,
                "client" to client,
                "role" to role,
                "scopes" to scopes,
                "auth" to ConnectAuth(token),
                "device" to ConnectDevice(identity.id, identity.publicKey, identity.sign(payload), signedAt, challenge.nonce),
            )
            // Results for a listener that is no longer current are ignored. On failure the Error
            // keeps the gateway code and the requestId from the error details, then the socket is
            // closed; closed() later leaves that Error in place.
            send(ws, "connect", params).invokeOnCompletion { error ->
                if (listener !== this@Listener) return@invokeOnCompletion
                if (error == null) {
                    _connectionState.value = ConnectionState.Connected
                } else {
                    val e = error as? GatewayException
                    val requestId = e?.details?.get("requestId")?.takeIf { it.isJsonPrimitive }?.asString
                    _connectionState.value = ConnectionState.Error(error.message ?: error.toString(), e?.code, requestId)
                    ws.close(1000, null)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (listener !== this) return
            val frame = JsonParser.parseString(text).asJsonObject
            val payload = frame["payload"]
            when (frame["type"]?.asString) {
                "event" -> {
                    val body = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                    val name = frame["event"]?.asString.orEmpty()
                    // The challenge goes only to the handshake and is not published on events. A
                    // non-object payload is treated as an empty object.
                    if (name == "connect.challenge") handshake(webSocket, gson.fromJson(body, ConnectChallengePayload::class.java))
                    else _events.tryEmit(name to body)
                }
                "res" -> {
                    // A response whose id has no pending entry, because it was already failed or
                    // is unknown, is dropped.
                    val result = pending.remove(frame["id"]?.asString) ?: return
                    if (frame["ok"]?.asBoolean == true) {
                        result.complete(payload ?: JsonNull.INSTANCE)
                    } else {
                        val error = frame["error"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                        result.completeExceptionally(
                            GatewayException(
                                error["code"]?.asString,
                                error["message"]?.asString ?: "request failed",
                                error["details"]?.takeIf { it.isJsonObject }?.asJsonObject,
                            ),
                        )
                    }
                }
            }
        }

        /**
         * Replies to the server's close with the same code so the close handshake finishes and
         * onClosed follows.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(GatewayException("UNAVAILABLE", "closed: $code $reason"))

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(t)

        /**
         * Pending requests always fail with a GatewayException; other throwables are wrapped as
         * UNAVAILABLE. A clean close becomes Disconnected and a transport failure becomes Error,
         * but an Error already set, such as a rejected connect, is never overwritten here.
         */
        private fun closed(error: Throwable) {
            if (listener !== this) return
            failPending(error as? GatewayException ?: GatewayException("UNAVAILABLE", error.toString()))
            if (_connectionState.value !is ConnectionState.Error) {
                _connectionState.value = if (error is GatewayException) ConnectionState.Disconnected else ConnectionState.Error(error.toString())
            }
        }
    }

    private companion object {
        /**
         * A single OkHttpClient is shared by all GatewayClient instances.
         */
        val http = OkHttpClient()
    }
}

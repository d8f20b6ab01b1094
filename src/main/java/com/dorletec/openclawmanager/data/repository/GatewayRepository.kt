/*
 * Holds the app-side state for one gateway profile as StateFlows and drives a GatewayClient.
 * connect() replaces the client, feeds its chat events into the message list and copies its Error
 * details into the error, code and pairing-ID flows. Reads go through call(), which throws an
 * UNAVAILABLE GatewayException when no client exists. Config writes go through patchConfig with
 * the last seen hash, followed by a refresh. agentRunInProgress is set by sendChat and cleared by
 * endRun on final, aborted, error, send failure or disconnect.
 */
package com.dorletec.openclawmanager.data.repository

import com.dorletec.openclawmanager.data.gateway.ConnectionState
import com.dorletec.openclawmanager.data.gateway.DeviceIdentity
import com.dorletec.openclawmanager.data.gateway.GatewayClient
import com.dorletec.openclawmanager.data.gateway.GatewayException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/** 一条对话消息；助手消息带所属的 runId，流式更新时据此替换。 */
data class ChatMessage(val role: String, val text: String, val runId: String? = null)

/**
 * 一个龙虾（gateway 配置）的数据：连接、对话、状态、模型与技能。
 */
class GatewayRepository(
    private val identity: DeviceIdentity,
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val gson = Gson()
    /**
     * Collects the current client's flows and is cancelled on disconnect, so an old client's
     * events and states stop reaching these flows.
     */
    private var clientJob: Job? = null
    /**
     * Hash from the last successful config.get, sent as baseHash with each config.patch; it stays
     * null until refreshConfig succeeds.
     */
    private var configHash: String? = null

    var client: GatewayClient? = null
    val chatSessionKey = "main"

    val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState = _connectionState.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()
    private val _lastConnectErrorCode = MutableStateFlow<String?>(null)
    val lastConnectErrorCode = _lastConnectErrorCode.asStateFlow()
    private val _pairingRequestId = MutableStateFlow<String?>(null)
    val pairingRequestId = _pairingRequestId.asStateFlow()

    private val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages = _chatMessages.asStateFlow()
    private val _chatSendError = MutableStateFlow<String?>(null)
    val chatSendError = _chatSendError.asStateFlow()
    val _agentRunInProgress = MutableStateFlow(false)
    val agentRunInProgress = _agentRunInProgress.asStateFlow()
    var agentRunTimeoutJob: Job? = null

    private val _status = MutableStateFlow<Map<String, Any>?>(null)
    val status = _status.asStateFlow()
    private val _health = MutableStateFlow<Map<String, Any>?>(null)
    val health = _health.asStateFlow()
    private val _presence = MutableStateFlow<List<Map<String, Any>>>(emptyList())
    val presence = _presence.asStateFlow()

    private val _models = MutableStateFlow<List<Map<String, Any>>>(emptyList())
    val models = _models.asStateFlow()
    private val _currentPrimaryModel = MutableStateFlow<String?>(null)
    val currentPrimaryModel = _currentPrimaryModel.asStateFlow()

    /** 主模型的 provider 是否已配置 API Key；没有主模型时为 null。 */
    private val _currentModelKeyStatus = MutableStateFlow<Boolean?>(null)
    val currentModelKeyStatus = _currentModelKeyStatus.asStateFlow()
    private val _configSetError = MutableStateFlow<String?>(null)
    val configSetError = _configSetError.asStateFlow()

    private val _skills = MutableStateFlow<List<Map<String, Any>>>(emptyList())
    val skills = _skills.asStateFlow()
    private val _skillsEntries = MutableStateFlow<Map<String, Any>>(emptyMap())
    val skillsEntries = _skillsEntries.asStateFlow()
    private val _agentIdentity = MutableStateFlow<Map<String, Any>?>(null)
    val agentIdentity = _agentIdentity.asStateFlow()

    /** 以新的地址与 token 重新连接。 */
    fun connect(url: String, token: String?) {
        // Tearing down first cancels the old collectors and any run timeout. The error flows are
        // then cleared so pairing data from the previous attempt is not shown.
        disconnect()
        _errorMessage.value = null
        _lastConnectErrorCode.value = null
        _pairingRequestId.value = null
        val newClient = GatewayClient(url.trim(), token, identity)
        client = newClient
        // Only chat events are used. Each connection state passes through onEach, which copies
        // Error details here, before reaching ConnectionStateCollector.
        clientJob = scope.launch {
            launch { newClient.events.collect { (name, payload) -> if (name == "chat") onChatEvent(payload) } }
            newClient.connectionState.onEach { state ->
                if (state is ConnectionState.Error) {
                    _errorMessage.value = "连接失败：${state.message}"
                    _lastConnectErrorCode.value = state.code
                    _pairingRequestId.value = state.requestId
                }
            }.collect(ConnectionStateCollector(this@GatewayRepository))
        }
        newClient.connect()
    }

    /**
     * Collection is cancelled before the client disconnects, so the client's final Disconnected is
     * not collected; this repository then sets its own state and ends any run.
     */
    fun disconnect() {
        clientJob?.cancel()
        client?.disconnect()
        client = null
        endRun()
        _connectionState.value = ConnectionState.Disconnected
    }

    /**
     * Each step runs under its own runCatching, so one failing call does not stop the others, and
     * a failed step leaves its flows at their earlier values.
     */
    suspend fun refreshAll() {
        runCatching { ConnectRefreshStatus(this)() }
        runCatching { refreshConfig() }
        runCatching { _models.value = parseList(call("models.list").asJsonObject["models"]) }
        runCatching { refreshSkills() }
        runCatching { _agentIdentity.value = parseMap(call("agent.identity.get")) }
    }

    /**
     * The three calls run in sequence. If one throws, the flows already updated keep their new
     * values and the later ones keep their old values.
     */
    suspend fun refreshStatus() {
        _status.value = parseMap(call("status"))
        _health.value = parseMap(call("health"))
        _presence.value = parseList(call("system-presence"))
    }

    /**
     * Remembers the hash and derives the primary model and its key status from the nested config.
     * For example, primary acme/m1 checks provider acme. Any missing object along a path yields
     * null, so with no model section both primary and key status become null.
     */
    suspend fun refreshConfig() {
        val result = call("config.get").asJsonObject
        val config = result["config"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        configHash = result["hash"]?.asString
        val primary = config.at("agents", "defaults", "model")?.get("primary")?.asString
        _currentPrimaryModel.value = primary
        _currentModelKeyStatus.value = primary?.let { hasProviderKey(config, it.substringBefore('/')) }
        _skillsEntries.value = parseMap(config.at("skills", "entries"))
    }

    suspend fun refreshSkills() {
        _skills.value = parseList(call("skills.status").asJsonObject["skills"])
    }

    /** 回复进行中或加载期间列表已变时不覆盖。 */
    suspend fun refreshChatHistory() {
        // shown is captured before the suspending call because compareAndSet compares against it.
        // History entries carry no runId.
        val shown = _chatMessages.value
        val result = call("chat.history", mapOf("sessionKey" to chatSessionKey, "limit" to 200)).asJsonObject
        val history = result.getAsJsonArray("messages").map {
            val message = it.asJsonObject
            ChatMessage(message["role"].asString, extractDisplayText(message["content"]))
        }
        if (!_agentRunInProgress.value) _chatMessages.compareAndSet(shown, history)
    }

    /** 设置主模型（provider/model）。 */
    suspend fun setPrimaryModel(model: String) = patchConfig(modelPatch(model)) { PrimaryModelRefresh(this)() }

    suspend fun setProviderKey(provider: String, apiKey: String) = patchConfig(keyPatch(provider, apiKey)) { RefreshConfigAfterKeyUpdate(this)() }

    /**
     * One patch sets both. The model and key maps sit under different top-level keys, agents and
     * models, so + keeps both. The provider is the text before the first '/'.
     */
    suspend fun setModelAndKey(model: String, apiKey: String) =
        patchConfig(modelPatch(model) + keyPatch(model.substringBefore('/'), apiKey)) { ApplyModelAndKeyRefresh(this)() }

    /**
     * Writes skills.entries.<key>.enabled, then rereads the config and the skill status.
     */
    suspend fun setSkillEnabled(skillKey: String, enabled: Boolean) =
        patchConfig(mapOf("skills" to mapOf("entries" to mapOf(skillKey to mapOf("enabled" to enabled))))) {
            refreshConfig()
            refreshSkills()
        }

    /** 发送一条消息；回复由 chat 事件流式送达。 */
    fun sendChat(text: String) {
        // client is read once, so the launched request uses this instance even if connect or
        // disconnect replaces it in the meantime.
        val current = client
        if (current == null || _connectionState.value !is ConnectionState.Connected) {
            _chatSendError.value = "发送失败：未连接 gateway"
            return
        }
        _chatSendError.value = null
        // The user message is shown and the run flag set before the request is sent. Any previous
        // timeout job is cancelled so only one is active.
        _chatMessages.update { it + ChatMessage("user", text) }
        _agentRunInProgress.value = true
        agentRunTimeoutJob?.cancel()
        agentRunTimeoutJob = scope.launch { AgentRunTimeout(this@GatewayRepository)() }
        scope.launch {
            // The result is ignored because the reply arrives through onChatEvent; only a
            // GatewayException ends the run here.
            try {
                current.request("chat.send", mapOf("sessionKey" to chatSessionKey, "message" to text, "idempotencyKey" to UUID.randomUUID().toString()))
            } catch (e: GatewayException) {
                _chatSendError.value = "发送失败：${e.message}"
                endRun()
            }
        }
    }

    /**
     * Events for other session keys are ignored. On delta and final, the text replaces the last
     * assistant message with the same runId, and an unseen runId appends a new one. For example,
     * delta 'Hel' then final 'Hello' for run r1 leave a single message 'Hello'. An error state
     * records its message and, like final and aborted, ends the run.
     */
    internal fun onChatEvent(payload: JsonObject) {
        if (payload["sessionKey"]?.asString != chatSessionKey) return
        val runId = payload["runId"]?.asString
        val state = payload["state"]?.asString
        val message = payload["message"]?.takeIf { it.isJsonObject }?.asJsonObject
        if (message != null && (state == "delta" || state == "final")) {
            val reply = ChatMessage("assistant", extractDisplayText(message["content"]), runId)
            _chatMessages.update { list ->
                val index = list.indexOfLast { it.role == "assistant" && it.runId == runId }
                if (index >= 0) list.toMutableList().also { it[index] = reply } else list + reply
            }
        }
        when (state) {
            "error" -> {
                _chatSendError.value = "回复失败：${payload["errorMessage"]?.asString ?: "未知错误"}"
                endRun()
            }
            "final", "aborted" -> endRun()
        }
    }

    /**
     * Every path that ends a run calls this; repeated calls only reset the same values.
     */
    private fun endRun() {
        agentRunTimeoutJob?.cancel()
        agentRunTimeoutJob = null
        _agentRunInProgress.value = false
    }

    /**
     * The patch is sent as a JSON string with the last known hash, then refresh runs. A
     * GatewayException from either step, including a failed refresh after a successful patch, is
     * shown as a save failure; other exceptions reach the caller.
     */
    private suspend fun patchConfig(patch: Map<String, Any>, refresh: suspend () -> Unit) {
        _configSetError.value = null
        try {
            call("config.patch", mapOf("raw" to gson.toJson(patch), "baseHash" to configHash))
            refresh()
        } catch (e: GatewayException) {
            _configSetError.value = "配置保存失败：${e.message}"
        }
    }

    private fun modelPatch(model: String) = mapOf("agents" to mapOf("defaults" to mapOf("model" to mapOf("primary" to model))))

    private fun keyPatch(provider: String, apiKey: String) = mapOf("models" to mapOf("providers" to mapOf(provider to mapOf("apiKey" to apiKey))))

    /** 配置的 models.providers.<provider>.apiKey 是否非空。 */
    internal fun hasProviderKey(config: JsonObject, provider: String): Boolean {
        // Returns false as soon as the providers object or the provider's entry is missing. The
        // entry is turned back into a JSON tree and read as a map, and only a non-blank string
        // apiKey counts.
        val providers: Map<String, Any> = gson.fromJson(config.at("models", "providers") ?: return false, ModelProviderMapType().type)
        val entry: Map<String, Any> = gson.fromJson(gson.toJsonTree(providers[provider] ?: return false), ProviderKeyMapType().type)
        return (entry["apiKey"] as? String)?.isNotBlank() == true
    }

    /** content 可以是字符串，或 {type, text} 的列表；只取文本部分。 */
    private fun extractDisplayText(content: JsonElement?): String {
        // Null content gives empty text and a primitive gives its string. Otherwise the text parts
        // are joined, so [{type:text,text:'a'},{type:image},{type:text,text:'b'}] gives 'ab'.
        if (content == null || content.isJsonNull) return ""
        if (content.isJsonPrimitive) return content.asString
        val parts: List<Any> = gson.fromJson(content, ExtractDisplayTextListType().type)
        return parts.mapNotNull { part -> (part as? Map<*, *>)?.takeIf { it["type"] == "text" }?.get("text") as? String }.joinToString("")
    }

    private suspend fun call(method: String, params: Any? = null): JsonElement =
        (client ?: throw GatewayException("UNAVAILABLE", "未连接 gateway")).request(method, params)

    /**
     * Null or non-object input gives an empty map, so callers never get null.
     */
    private fun parseMap(json: JsonElement?): Map<String, Any> =
        json?.takeIf { it.isJsonObject }?.let { gson.fromJson<Map<String, Any>>(it, ParseMapType().type) } ?: emptyMap()

    private fun parseList(json: JsonElement?): List<Map<String, Any>> =
        json?.takeIf { it.isJsonArray }?.let { gson.fromJson<List<Map<String, Any>>>(it, ParseListType().type) } ?: emptyList()

    /**
     * Walks nested objects by key and returns null as soon as a key is missing or not an object.
     * For example, at("skills","entries") on {skills:{entries:{}}} returns the empty entries
     * object.
     */
    private fun JsonObject.at(vararg path: String): JsonObject? =
        path.fold(this as JsonObject?) { node, key -> node?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject }
}

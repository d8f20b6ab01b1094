/*
 * Keeps a persisted list of gateway profiles plus an active one, and exposes the active profile's
 * gateway state to the UI. Each profile id gets its own cached GatewayRepository, and switching
 * profiles replaces activeRepository. Every StateFlow built by follow then re-subscribes to the
 * new repository. Profile edits go through updateProfile, which rewrites and saves the whole list
 * as JSON. Repository actions run through onActive, while hub skill browsing stays in
 * viewModelScope and is shared by all profiles.
 */
package com.dorletec.openclawmanager.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorletec.openclawmanager.analytics.UmengAnalytics
import com.dorletec.openclawmanager.data.gateway.ConnectionState
import com.dorletec.openclawmanager.data.gateway.DeviceIdentity
import com.dorletec.openclawmanager.data.remote.ClawHubSkillItem
import com.dorletec.openclawmanager.data.repository.ChatMessage
import com.dorletec.openclawmanager.data.repository.ConnectRefreshStatus
import com.dorletec.openclawmanager.data.repository.GatewayRepository
import com.google.gson.Gson
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

private const val PREFS_GATEWAY = "gateway_connection"

private const val KEY_GATEWAY_URL = "gateway_url"

private const val KEY_AUTH_TOKEN = "auth_token"

private const val KEY_PROFILES_JSON = "gateway_profiles_json"

private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"

private const val DEFAULT_GATEWAY_URL = "ws://yourlocalIP:18789"

private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"

/**
 * 主界面的 ViewModel：龙虾（gateway 配置）列表与当前龙虾，每个龙虾一个 [GatewayRepository]，
 * 界面的各个 flow 跟随当前龙虾的仓库。
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /** 来自 agent.identity.get 的头像。 */
    data class ProfileMeta(val avatarDataUrl: String? = null, val avatarUrl: String? = null)

    data class GatewayProfile(
        val id: String = UUID.randomUUID().toString(),
        val name: String = "龙虾",
        val gatewayUrl: String = DEFAULT_GATEWAY_URL,
        val authToken: String? = null,
        val meta: ProfileMeta = ProfileMeta(),
    )

    private val prefs = application.getSharedPreferences(PREFS_GATEWAY, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val identity = DeviceIdentity(application)
    /**
     * Repository cache keyed by profile id; repositoryFor fills it lazily, and nothing here
     * removes entries, so earlier profiles' repositories live until onCleared.
     */
    private val repositories = mutableMapOf<String, GatewayRepository>()

    private val _profiles = MutableStateFlow(loadProfiles())
    val profiles = _profiles.asStateFlow()
    private val _activeProfileId = MutableStateFlow(
        prefs.getString(KEY_ACTIVE_PROFILE_ID, null)?.takeIf { id -> _profiles.value.any { it.id == id } } ?: _profiles.value.first().id,
    )
    val activeProfileId = _activeProfileId.asStateFlow()
    /**
     * Looked up afresh on each read, and throws if activeProfileId names no profile, so the id
     * must always stay inside the list, as selectProfile checks.
     */
    private val activeProfile get() = _profiles.value.first { it.id == _activeProfileId.value }
    /**
     * Must be declared before the follow properties below, because they read it during
     * construction and Kotlin initialises properties in declaration order.
     */
    private val activeRepository = MutableStateFlow(repositoryFor(activeProfile.id))

    private val _gatewayUrl = MutableStateFlow(activeProfile.gatewayUrl)
    val gatewayUrl = _gatewayUrl.asStateFlow()
    private val _authToken = MutableStateFlow(activeProfile.authToken.orEmpty())
    val authToken = _authToken.asStateFlow()
    private val _privacyAccepted = MutableStateFlow(prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false))
    val privacyAccepted = _privacyAccepted.asStateFlow()

    /**
     * Each value tracks whichever repository is active; after a switch it keeps the previous
     * repository's last value until the new repository's flow emits.
     */
    val connectionState = follow<ConnectionState>(ConnectionState.Disconnected) { emitConnectionState(it) }
    val errorMessage = follow<String?>(null) { emitErrorMessage(it) }
    val pairingRequestId = follow<String?>(null) { emitPairingRequestId(it) }
    val lastConnectErrorCode = follow<String?>(null) { emitLastConnectErrorCode(it) }
    val chatMessages = follow<List<ChatMessage>>(emptyList()) { emitChatMessages(it) }
    val chatSendError = follow<String?>(null) { emitChatSendError(it) }
    val agentRunInProgress = follow(false) { emitAgentRunInProgress(it) }
    val status = follow<Map<String, Any>?>(null) { emitStatus(it) }
    val health = follow<Map<String, Any>?>(null) { emitHealth(it) }
    val presence = follow<List<Map<String, Any>>>(emptyList()) { emitPresence(it) }
    val models = follow<List<Map<String, Any>>>(emptyList()) { emitModels(it) }
    val currentPrimaryModel = follow<String?>(null) { emitCurrentPrimaryModel(it) }
    val currentModelKeyStatus = follow<Boolean?>(null) { emitCurrentModelKeyStatus(it) }
    val configSetError = follow<String?>(null) { emitConfigSetError(it) }
    val skills = follow<List<Map<String, Any>>>(emptyList()) { emitSkills(it) }
    val skillsEntries = follow<Map<String, Any>>(emptyMap()) { emitSkillsEntries(it) }

    private val _clawHubSkills = MutableStateFlow<List<ClawHubSkillItem>>(emptyList())
    val clawHubSkills = _clawHubSkills.asStateFlow()
    private val _clawHubError = MutableStateFlow<String?>(null)
    val clawHubError = _clawHubError.asStateFlow()

    fun setPrivacyAccepted(accepted: Boolean) {
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, accepted).apply()
        _privacyAccepted.value = accepted
        // Analytics start only on acceptance; passing false saves the flag and makes no analytics
        // call.
        if (accepted) UmengAnalytics.initAfterPrivacyConsent(getApplication())
    }

    fun setGatewayUrl(url: String) {
        _gatewayUrl.value = url
        // The stored profile must change too, because connect reads the URL from the profile
        // rather than _gatewayUrl; an open connection is not restarted.
        updateProfile(activeProfile.id, SetGatewayUrlUpdate(url))
    }

    fun setAuthToken(token: String) {
        _authToken.value = token
        // An empty token is stored as null, so connect receives null rather than an empty string.
        updateProfile(activeProfile.id, SetAuthTokenUpdate(token.ifEmpty { null }))
    }

    fun addProfile() {
        val profile = GatewayProfile(name = "龙虾${_profiles.value.size + 1}")
        _profiles.value += profile
        saveProfiles()
        selectProfile(profile.id)
    }

    fun selectProfile(id: String) {
        if (_profiles.value.none { it.id == id }) return
        // The id is set first so that activeProfile below already resolves to the new profile.
        _activeProfileId.value = id
        prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, id).apply()
        _gatewayUrl.value = activeProfile.gatewayUrl
        _authToken.value = activeProfile.authToken.orEmpty()
        // Swapped last, which moves every followed flow to the new repository; the previous
        // repository is not disconnected here.
        activeRepository.value = repositoryFor(id)
    }

    fun switchToNextProfile() {
        val list = _profiles.value
        // Wraps around: with three profiles and the third active, (2 + 1) % 3 selects index 0.
        selectProfile(list[(list.indexOfFirst { it.id == _activeProfileId.value } + 1) % list.size].id)
    }

    /**
     * Reads the saved profile values; reconnect and retryConnection below make exactly this call.
     */
    fun connect() = activeRepository.value.connect(activeProfile.gatewayUrl, activeProfile.authToken)

    fun disconnect() = activeRepository.value.disconnect()

    fun reconnect() = connect()

    fun retryConnection() = connect()

    fun sendChatMessage(text: String) = activeRepository.value.sendChat(text.trim())

    /** 已连接时从 gateway 重新拉取当前龙虾的对话记录（本地不保存对话）。 */
    fun restoreChatMessages() = onActive {
        // connectionState follows the active repository; a failed history refresh is swallowed by
        // runCatching.
        if (connectionState.value is ConnectionState.Connected) runCatching { refreshChatHistory() }
    }

    fun refreshStatus() = onActive { runCatching { ConnectRefreshStatus(this)() } }

    /**
     * The GatewayRepository receiver is the nearest implicit receiver in the lambda, so this call
     * and the next three resolve to repository methods, not back to these functions.
     */
    fun setPrimaryModel(model: String) = onActive { setPrimaryModel(model) }

    fun setProviderKey(provider: String, apiKey: String) = onActive { setProviderKey(provider, apiKey) }

    fun setModelAndKey(model: String, apiKey: String) = onActive { setModelAndKey(model, apiKey) }

    fun setSkillEnabled(skillKey: String, enabled: Boolean) = onActive { setSkillEnabled(skillKey, enabled) }

    fun loadTopClawHub() = viewModelScope.launch { showClawHub(fetchTopClawHubResult()) }

    fun searchClawHub(query: String) = viewModelScope.launch {
        // A blank query falls back to the top list; otherwise the trimmed query is searched.
        showClawHub(if (query.isBlank()) fetchTopClawHubResult() else searchClawHubResult(query.trim()))
    }

    override fun onCleared() {
        repositories.values.forEach { it.disconnect() }
    }

    private fun showClawHub(result: Result<List<ClawHubSkillItem>>) {
        // Success replaces the list and clears the error; failure keeps the last list and only
        // sets the message.
        result.onSuccess {
            _clawHubSkills.value = it
            _clawHubError.value = null
        }.onFailure { _clawHubError.value = "ClawHub 加载失败：${it.message}" }
    }

    /**
     * The repository is captured at call time, so a later profile switch does not redirect the
     * action, which runs in that repository's own scope.
     */
    private fun onActive(action: suspend GatewayRepository.() -> Unit) = activeRepository.value.let { repository ->
        repository.scope.launch { action(repository) }
    }

    /**
     * On first request per id, the new repository gets a viewModelScope collector that keeps
     * writing its agent avatar into that profile's meta, active or not.
     */
    private fun repositoryFor(id: String) = repositories.getOrPut(id) {
        GatewayRepository(identity).also { repository ->
            viewModelScope.launch {
                repository.agentIdentity.filterNotNull().collect { agent ->
                    val avatar = agent["avatar"] as? String
                    // A value starting with data:image/ goes to avatarDataUrl, one starting with
                    // http goes to avatarUrl, and anything else leaves both null.
                    val meta = ProfileMeta(avatar?.takeIf { it.startsWith("data:image/") }, avatar?.takeIf { it.startsWith("http") })
                    updateProfile(id) { it.copy(meta = meta) }
                }
            }
        }
    }

    /**
     * flatMapLatest drops the old repository's collection on each switch; the shared Any?
     * collector type forces an unchecked cast back to T, and Eagerly collects from construction,
     * showing initial until the first emission.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> follow(initial: T, source: suspend FlowCollector<Any?>.(GatewayRepository) -> Unit): StateFlow<T> =
        activeRepository.flatMapLatest { repository -> flow { source(repository) } }
            .map { it as T }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    /**
     * Uses the saved JSON list when it is non-empty; otherwise builds one profile from the older
     * single URL and token keys, falling back to DEFAULT_GATEWAY_URL.
     */
    private fun loadProfiles(): List<GatewayProfile> =
        prefs.getString(KEY_PROFILES_JSON, null)
            ?.let { gson.fromJson<List<GatewayProfile>>(it, GatewayProfileListType().type) }
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(
                GatewayProfile(
                    name = "龙虾1",
                    gatewayUrl = prefs.getString(KEY_GATEWAY_URL, null) ?: DEFAULT_GATEWAY_URL,
                    authToken = prefs.getString(KEY_AUTH_TOKEN, null),
                ),
            )

    private fun updateProfile(id: String, update: (GatewayProfile) -> GatewayProfile) {
        // An unknown id leaves the list unchanged, but the list is still saved.
        _profiles.value = _profiles.value.map { if (it.id == id) update(it) else it }
        saveProfiles()
    }

    private fun saveProfiles() {
        prefs.edit().putString(KEY_PROFILES_JSON, gson.toJson(_profiles.value)).apply()
    }
}

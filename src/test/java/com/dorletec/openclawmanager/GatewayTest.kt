/*
 * Drives MainViewModel end to end against a local StubGateway that expects the token "secret". It
 * covers pairing, token and address errors, chat and its history, status queries, model and key
 * settings, skills and ClawHub search. Each test has its own gateway and view model, and stop
 * tears both down. Every step is asynchronous, so the tests wait on state flows with await, which
 * idles the main looper until the predicate holds or 10 s pass.
 */
package com.dorletec.openclawmanager

import androidx.test.core.app.ApplicationProvider
import com.dorletec.openclawmanager.data.gateway.ConnectionState
import com.dorletec.openclawmanager.ui.ConnectErrorHelper
import com.dorletec.openclawmanager.ui.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubClawHub
import stubs.StubGateway

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val gateway = StubGateway("secret")
    private val url = gateway.start()
    private val viewModel = MainViewModel(ApplicationProvider.getApplicationContext())

    @After
    fun stop() {
        viewModel.disconnect()
        gateway.shutdown()
    }

    /** Connects through a pairing request that the stand-in then approves. */
    private fun connect() {
        viewModel.setGatewayUrl(url)
        viewModel.setAuthToken("secret")
        viewModel.connect()
        // The first connect must fail with NOT_PAIRED and expose the pairing request;
        // retryConnection reaches Connected only after approve.
        val requestId = viewModel.pairingRequestId.await { it != null }!!
        assertEquals("NOT_PAIRED", viewModel.lastConnectErrorCode.value)
        assertTrue(gateway.approve(requestId))
        viewModel.retryConnection()
        viewModel.connectionState.await { it is ConnectionState.Connected }
    }

    @Test
    fun pairingThenApprovalConnectsAndDisconnects() {
        connect()
        viewModel.disconnect()
        viewModel.connectionState.await { it is ConnectionState.Disconnected }
    }

    @Test
    fun wrongTokenAndDeadAddressShowErrors() {
        viewModel.setGatewayUrl(url)
        viewModel.setAuthToken("wrong")
        viewModel.connect()
        // The gateway answers a wrong token with INVALID_REQUEST, so the helper must recognise the
        // token error from its message text.
        val tokenError = viewModel.connectionState.await { it is ConnectionState.Error } as ConnectionState.Error
        assertEquals("Token 不匹配或缺失", ConnectErrorHelper.toChinese(tokenError.message, viewModel.lastConnectErrorCode.value).first)
        viewModel.setGatewayUrl("ws://127.0.0.1:1")
        viewModel.connect()
        // Requiring a null code stops the earlier token error, which had a code, from satisfying
        // this wait.
        val deadError = viewModel.connectionState.await { it is ConnectionState.Error && it.code == null } as ConnectionState.Error
        assertEquals("无法连接到 gateway", ConnectErrorHelper.toChinese(deadError.message, null).first)
    }

    @Test
    fun chatHistorySendAndStreamedReplies() {
        viewModel.sendChatMessage("你好")
        assertEquals("发送失败：未连接 gateway", viewModel.chatSendError.value)
        connect()
        viewModel.sendChatMessage("你好")
        // Waiting for the run flag as well keeps the second send from starting while the first
        // reply is still streaming.
        viewModel.chatMessages.await { it.size == 2 && !viewModel.agentRunInProgress.value }
        viewModel.sendChatMessage("再见啦")
        val messages = viewModel.chatMessages.await { it.size == 4 && !viewModel.agentRunInProgress.value }
        assertEquals(listOf("user", "assistant", "user", "assistant"), messages.map { it.role })
        // The default primary model, stub/echo, replies with its model tag, the text and its
        // length: 再见啦 is 3 characters.
        assertEquals("[stub/echo] 「再见啦」共 3 个字", messages[3].text)
        viewModel.reconnect()
        viewModel.connectionState.await { it is ConnectionState.Connected }
        // The gateway still holds the session, so the same four texts must come back after
        // reconnecting.
        assertEquals(messages.map { it.text }, viewModel.chatMessages.await { it.size == 4 }.map { it.text })
    }

    @Test
    fun statusHealthAndPresenceRefresh() {
        connect()
        assertEquals(true, viewModel.health.await { it != null }!!["ok"])
        assertEquals("openclaw-control-ui", viewModel.presence.await { it.isNotEmpty() }.single()["clientId"])
        val uptime = viewModel.status.await { it != null }!!["uptimeMs"] as Double
        // The gateway counts uptime in milliseconds from its start, so a short pause makes sure
        // the refreshed value is larger.
        Thread.sleep(20)
        viewModel.refreshStatus()
        viewModel.status.await { (it!!["uptimeMs"] as Double) > uptime }
    }

    @Test
    fun modelKeyAndBothAreSaved() {
        connect()
        assertEquals(2, viewModel.models.await { it.isNotEmpty() }.size)
        assertEquals("stub/echo", viewModel.currentPrimaryModel.await { it != null })
        // The value starts as false because the stub provider's entry in the gateway config has no
        // apiKey.
        assertEquals(false, viewModel.currentModelKeyStatus.value)
        viewModel.setPrimaryModel("mirror/reverse")
        viewModel.currentPrimaryModel.await { it == "mirror/reverse" }
        viewModel.setProviderKey("mirror", "k1")
        viewModel.currentModelKeyStatus.await { it == true }
        viewModel.setModelAndKey("stub/echo", "k2")
        viewModel.currentPrimaryModel.await { it == "stub/echo" }
        assertEquals(true, viewModel.currentModelKeyStatus.value)
        val providers = gateway.configJson().getAsJsonObject("models").getAsJsonObject("providers")
        assertEquals("k2", providers.getAsJsonObject("stub")["apiKey"].asString)
        // Changing the config behind the view model's back changes its hash, so the next
        // config.patch sent with the old baseHash is expected to be refused.
        gateway.patchConfig("""{"agents":{"defaults":{"model":{"primary":"mirror/reverse"}}}}""")
        viewModel.setPrimaryModel("stub/echo")
        assertTrue(viewModel.configSetError.await { it != null }!!.contains("config changed"))
    }

    @Test
    fun skillSwitchAndClawHubListSearchAndFailure() {
        connect()
        assertEquals(listOf("weather", "summarize"), viewModel.skills.await { it.isNotEmpty() }.map { it["name"] })
        viewModel.setSkillEnabled("weather", false)
        // The gateway reports a skill as disabled only when its config entry sets enabled to
        // false, so this wait proves the change was written.
        viewModel.skills.await { list -> list.first()["disabled"] == true }
        val clawHub = StubClawHub()
        System.setProperty("clawhub.baseUrl", clawHub.start())
        viewModel.loadTopClawHub()
        val top = viewModel.clawHubSkills.await { it.isNotEmpty() }
        assertEquals(listOf("github", "weather", "translate", "summarize", "calendar"), top.map { it.slug })
        viewModel.searchClawHub("calendar")
        viewModel.clawHubSkills.await { it.map { s -> s.slug } == listOf("calendar") }
        viewModel.searchClawHub("between languages")
        viewModel.clawHubSkills.await { it.map { s -> s.slug } == listOf("translate") }
        viewModel.searchClawHub("zzz")
        viewModel.clawHubSkills.await { it.isEmpty() && viewModel.clawHubError.value == null }
        clawHub.shutdown()
        viewModel.searchClawHub("weather")
        // With the server shut down, the next search must end in an error.
        viewModel.clawHubError.await { it != null }
    }
}

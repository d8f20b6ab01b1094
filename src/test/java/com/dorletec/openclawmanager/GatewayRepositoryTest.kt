/*
 * Tests GatewayRepository's run flag, its provider-key check and the top-downloads fetch under
 * Robolectric, which gives DeviceIdentity an Android context. Most cases set the repository's
 * internal flows and feed it JSON directly. The timeout case talks to a local StubGateway on
 * virtual time, and first pairs a throwaway client so that the repository's client is let in.
 */
package com.dorletec.openclawmanager

import androidx.test.core.app.ApplicationProvider
import com.dorletec.openclawmanager.data.gateway.ConnectionState
import com.dorletec.openclawmanager.data.gateway.DeviceIdentity
import com.dorletec.openclawmanager.data.gateway.GatewayClient
import com.dorletec.openclawmanager.data.remote.fetchTopClawHubDownloads
import com.dorletec.openclawmanager.data.repository.GatewayRepository
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubClawHub
import stubs.StubGateway

@RunWith(RobolectricTestRunner::class)
class GatewayRepositoryTest {
    /**
     * Every client in a test shares this identity, so approving the device once lets later clients
     * on it connect.
     */
    private val identity = DeviceIdentity(ApplicationProvider.getApplicationContext())

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    @Test
    fun errorAndAbortedEventsEndTheRun() {
        val repository = GatewayRepository(identity)
        repository._agentRunInProgress.value = true
        // An event for another sessionKey must leave the flag set; only an error or abort for the
        // main session ends the run.
        repository.onChatEvent(json("""{"runId":"r","sessionKey":"other","state":"error","errorMessage":"boom"}"""))
        assertTrue(repository.agentRunInProgress.value)
        repository.onChatEvent(json("""{"runId":"r","sessionKey":"main","state":"error","errorMessage":"boom"}"""))
        assertFalse(repository.agentRunInProgress.value)
        assertEquals("回复失败：boom", repository.chatSendError.value)
        repository._agentRunInProgress.value = true
        repository.onChatEvent(json("""{"runId":"r","sessionKey":"main","state":"aborted"}"""))
        assertFalse(repository.agentRunInProgress.value)
    }

    @Test
    fun runFlagClearsAfterNinetySecondsWithoutReply() = runTest {
        val gateway = StubGateway().apply { holdRuns = true }
        val url = gateway.start()
        val pairing = GatewayClient(url, null, identity).apply { connect() }
        // The first connect fails with NOT_PAIRED and a requestId; approving that request marks
        // this identity as paired for the next client.
        gateway.approve((pairing.connectionState.await { it is ConnectionState.Error } as ConnectionState.Error).requestId!!)
        // The repository is given the test scope, so its run timeout follows runCurrent and
        // advanceTimeBy.
        val repository = GatewayRepository(identity, this)
        repository.client = GatewayClient(url, null, identity).apply { connect() }
        repository._connectionState.value = repository.client!!.connectionState.await { it is ConnectionState.Connected }
        repository.sendChat("hi")
        runCurrent()
        // holdRuns stops the gateway from replying, so only the timeout can clear the flag: it is
        // still set at 89 s and cleared after 90.001 s.
        advanceTimeBy(89_000)
        assertTrue(repository.agentRunInProgress.value)
        advanceTimeBy(1_001)
        assertFalse(repository.agentRunInProgress.value)
        repository.client!!.disconnect()
        gateway.shutdown()
    }

    @Test
    fun keyStatusNeedsANonBlankKeyOfThatProvider() {
        val repository = GatewayRepository(identity)
        // The cases show that a key counts only at models.providers.p.apiKey and only when it is
        // not blank.
        fun hasKey(config: String) = repository.hasProviderKey(json(config), "p")
        assertFalse(hasKey("{}"))
        assertFalse(hasKey("""{"models":{"providers":{"q":{"apiKey":"k"}}}}"""))
        assertFalse(hasKey("""{"models":{"providers":{"p":{"apiKey":" "}}}}"""))
        assertTrue(hasKey("""{"models":{"providers":{"p":{"apiKey":"k"}}}}"""))
    }

    @Test
    fun clawHubHonoursTheLimit() = runBlocking {
        val clawHub = StubClawHub()
        System.setProperty("clawhub.baseUrl", clawHub.start())
        assertEquals(listOf("github", "weather"), fetchTopClawHubDownloads(2).getOrThrow().map { it.slug })
        clawHub.shutdown()
    }
}

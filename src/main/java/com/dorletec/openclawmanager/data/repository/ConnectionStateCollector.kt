/*
 * Copies each emitted connection state into the repository; on Connected it refreshes everything,
 * then loads chat history and subscribes to chat events in the background.
 */
package com.dorletec.openclawmanager.data.repository

import com.dorletec.openclawmanager.data.gateway.ConnectionState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ConnectionStateCollector(
    private val repository: GatewayRepository
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        repository._connectionState.value = value
        if (value is ConnectionState.Connected) {
            // Runs inline, so an exception here reaches the emitting flow and the background work
            // is never launched.
            repository.refreshAll()
            // Load chat history and subscribe to chat events in the background; failures are ignored
            repository.scope.launch {
                runCatching { repository.refreshChatHistory() }
                // Skipped when there is no client; still runs if loading history failed.
                runCatching { repository.client?.request("chat.subscribe", mapOf("sessionKey" to repository.chatSessionKey)) }
            }
        }
    }
}

/*
 * Relays each chatMessages value from the given repository into this untyped collector, suspending
 * until that flow ends or the caller is cancelled.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitChatMessages(
    repo: GatewayRepository
) {
    emitAll(repo.chatMessages)
}

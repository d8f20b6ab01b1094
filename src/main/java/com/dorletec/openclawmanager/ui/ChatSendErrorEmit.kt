/*
 * Relays each chatSendError value from the repository into this Any? collector, so receivers must
 * cast the values back.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitChatSendError(
    repo: GatewayRepository
) {
    emitAll(repo.chatSendError)
}

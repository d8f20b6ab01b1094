/*
 * Forwards the repository's connectionState values into an Any?-typed collector, and the call
 * stays suspended for as long as that flow keeps emitting.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** flatMapLatest 的转换：发出当前 repository 的指定 flow */
internal suspend fun FlowCollector<Any?>.emitConnectionState(
    repo: GatewayRepository
) {
    emitAll(repo.connectionState)
}

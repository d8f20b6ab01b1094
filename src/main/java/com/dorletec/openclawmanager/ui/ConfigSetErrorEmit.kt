/*
 * Copies every configSetError value from the repository into this collector, returning only once
 * that source flow finishes.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitConfigSetError(
    repo: GatewayRepository
) {
    emitAll(repo.configSetError)
}

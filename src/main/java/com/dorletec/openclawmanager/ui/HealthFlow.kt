/*
 * Forwards every value of the repository's health flow into the collector, for MainViewModel's
 * follow helper.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitHealth(repository: GatewayRepository) =
    emitAll(repository.health)

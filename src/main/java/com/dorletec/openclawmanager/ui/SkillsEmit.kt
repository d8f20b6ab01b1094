/*
 * Relays each skills value from the given repository into this untyped collector until that flow
 * ends.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitSkills(
    repo: GatewayRepository
) {
    emitAll(repo.skills)
}

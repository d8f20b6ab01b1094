/*
 * Copies every skillsEntries value from the repository into this Any? collector, returning once
 * that flow completes.
 */
package com.dorletec.openclawmanager.ui

import com.dorletec.openclawmanager.data.repository.GatewayRepository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Any?>.emitSkillsEntries(
    repo: GatewayRepository
) {
    emitAll(repo.skillsEntries)
}

/*
 * Waits 90 seconds, then marks no agent run in progress and clears the repository's stored timeout
 * job.
 */
package com.dorletec.openclawmanager.data.repository

import kotlinx.coroutines.delay

class AgentRunTimeout(
    private val repository: GatewayRepository
) {
    // Clears the agent-run flag after 90 seconds
    suspend operator fun invoke() {
        // If the coroutine is cancelled during this wait, neither the flag nor the job reference
        // changes.
        delay(90_000)
        repository._agentRunInProgress.value = false
        repository.agentRunTimeoutJob = null
    }
}

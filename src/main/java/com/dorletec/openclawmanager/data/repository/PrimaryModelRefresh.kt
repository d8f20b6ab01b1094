/*
 * Reloads the repository config; any exception is discarded, so callers never see a failed
 * refresh.
 */
package com.dorletec.openclawmanager.data.repository

class PrimaryModelRefresh(
    private val repository: GatewayRepository
) {
    suspend operator fun invoke() {
        runCatching { repository.refreshConfig() }
    }
}

/*
 * Reloads the repository config, discarding any exception so a failed refresh never reaches the
 * caller.
 */
package com.dorletec.openclawmanager.data.repository

class ApplyModelAndKeyRefresh(
    private val repository: GatewayRepository
) {
    suspend operator fun invoke() {
        runCatching { repository.refreshConfig() }
    }
}

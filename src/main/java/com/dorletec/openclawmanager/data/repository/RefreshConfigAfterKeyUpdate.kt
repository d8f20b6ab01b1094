/*
 * Reloads the repository config without catching anything, so refresh failures propagate to the
 * caller.
 */
package com.dorletec.openclawmanager.data.repository

class RefreshConfigAfterKeyUpdate(
    private val repository: GatewayRepository
) {
    suspend operator fun invoke() {
        repository.refreshConfig()
    }
}

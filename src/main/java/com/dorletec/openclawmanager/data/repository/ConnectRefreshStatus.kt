/*
 * Calls the repository's status refresh directly, so any exception it throws propagates to the
 * caller.
 */
package com.dorletec.openclawmanager.data.repository

class ConnectRefreshStatus(
    private val repository: GatewayRepository
) {
    suspend operator fun invoke() {
        repository.refreshStatus()
    }
}

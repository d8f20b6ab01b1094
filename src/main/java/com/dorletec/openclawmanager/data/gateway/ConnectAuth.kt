/*
 * Carries an optional auth token, which is null when none is given.
 */
package com.dorletec.openclawmanager.data.gateway

data class ConnectAuth(val token: String? = null)

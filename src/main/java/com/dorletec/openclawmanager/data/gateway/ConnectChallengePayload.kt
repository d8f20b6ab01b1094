/*
 * Pairs a nonce string with a Long ts; neither has a default.
 */
package com.dorletec.openclawmanager.data.gateway

data class ConnectChallengePayload(val nonce: String, val ts: Long)

/*
 * Every field has a default, so ConnectClient() gives the android ui identity.
 */
package com.dorletec.openclawmanager.data.gateway

data class ConnectClient(
    val id: String = "openclaw-control-ui",
    val version: String = "1.0.0",
    val platform: String = "android",
    val mode: String = "ui"
)

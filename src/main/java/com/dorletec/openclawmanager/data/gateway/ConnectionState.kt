/*
 * Sealed gateway connection states; only Error carries data: the failure message plus the optional
 * gateway code and request ID.
 */
package com.dorletec.openclawmanager.data.gateway

/** Gateway 连接状态；连接失败时带网关的错误码与配对请求 ID。 */
sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data class Error(val message: String, val code: String? = null, val requestId: String? = null) : ConnectionState()
}

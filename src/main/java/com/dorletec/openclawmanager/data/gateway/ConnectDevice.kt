/*
 * Device id, public key, signature, nonce and signedAt; @SerializedName sets two Gson JSON keys.
 */
package com.dorletec.openclawmanager.data.gateway

import com.google.gson.annotations.SerializedName

data class ConnectDevice(
    val id: String,
    @SerializedName("publicKey") val publicKey: String,
    val signature: String,
    @SerializedName("signedAt") val signedAt: Long,
    val nonce: String
)

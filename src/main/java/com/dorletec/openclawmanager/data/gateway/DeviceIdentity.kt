/*
 * Loads or creates an Ed25519 key pair, stored Base64-encoded in private shared preferences, and
 * signs text payloads with its private key. From the public key it derives a stable hex ID and a
 * URL-safe public key string. The pair is fixed in init, so every later property and each sign
 * call use the same keys.
 */
package com.dorletec.openclawmanager.data.gateway

import android.content.Context
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * 本设备的 Ed25519 身份，密钥对存于应用私有存储，重启后设备 ID 不变。
 */
class DeviceIdentity(context: Context) {
    private val keyPair: KeyPair

    init {
        val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        val storedPublic = prefs.getString("public_key", null)
        val storedPrivate = prefs.getString("private_key", null)
        // Stored keys are reused only when both entries exist. If either is missing, a fresh pair
        // is generated and overwrites both entries, which also changes id.
        keyPair = if (storedPublic != null && storedPrivate != null) {
            val factory = KeyFactory.getInstance("Ed25519")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(storedPublic))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(storedPrivate))),
            )
        } else {
            KeyPairGenerator.getInstance("Ed25519").generateKeyPair().also {
                // apply() writes asynchronously, so the new pair is returned without waiting for
                // the write to finish.
                prefs.edit()
                    .putString("public_key", Base64.getEncoder().encodeToString(it.public.encoded))
                    .putString("private_key", Base64.getEncoder().encodeToString(it.private.encoded))
                    .apply()
            }
        }
    }

    /** X.509 编码末尾的 32 字节即原始公钥。 */
    private val rawPublicKey = keyPair.public.encoded.takeLast(32).toByteArray()

    /** 原始公钥 SHA-256 的十六进制。 */
    val id: String = MessageDigest.getInstance("SHA-256").digest(rawPublicKey).joinToString("") { "%02x".format(it) }

    /**
     * These are the same 32 raw bytes that id hashes, encoded as Base64url without padding.
     */
    val publicKey: String = base64Url(rawPublicKey)

    /**
     * Signs the UTF-8 bytes of payload and returns the signature as Base64url without padding.
     */
    fun sign(payload: String): String = base64Url(
        Signature.getInstance("Ed25519").run {
            initSign(keyPair.private)
            update(payload.toByteArray())
            sign()
        },
    )

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

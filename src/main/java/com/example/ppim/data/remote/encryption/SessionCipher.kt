/*
 * Holds the current session from the last handshake and seals or opens payloads with a key the
 * caller passes in. Callers take a snapshot first, and encrypt and decrypt never read the current
 * session themselves. configure replaces the session and clear drops it.
 */
package com.example.ppim.data.remote.encryption

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * 会话加密器（进程内单例，HTTP 与 WS 共用）。
 *
 * 密钥来自 session-init 握手（[configure]：session_id + base64 session_key）。
 * 载荷格式：base64(12 字节 nonce + AES-GCM 密文及 16 字节 tag)。
 *
 * 调用方先取 [snapshot]，同一请求/同一条 WS 连接内一直用该快照的 [Snapshot.encKey]，
 * 期间 reinit 或 [clear] 不影响已发出的请求。
 */
@Singleton
class SessionCipher @Inject constructor() {

    /** 一次握手得到的会话：sessionId 随请求发给服务端，encKey 用于加解密。 */
    class Snapshot(val sessionId: String, val encKey: SecretKey)

    /**
     * Volatile, so a snapshot taken on any thread sees the latest configure or clear without
     * locking.
     */
    @Volatile private var current: Snapshot? = null
    private val random = SecureRandom()

    /** 用握手结果替换当前会话；session_key 非法 base64 时抛出，原会话保持不变。 */
    fun configure(sessionId: String, sessionKey: String) {
        // The key length is not checked here; Cipher.init rejects a key that is not a valid AES
        // length when encrypt or decrypt runs.
        val key = sessionKey.decodeBase64()?.toByteArray()
            ?: throw SecurityViolation.cipherInitFailed("session_key 非法 base64")
        current = Snapshot(sessionId, SecretKeySpec(key, "AES"))
    }

    fun isReady(): Boolean = current != null

    fun snapshot(): Snapshot? = current

    /** 切换/退出账号时丢弃会话，下一次加密请求重新握手。 */
    fun clear() {
        current = null
    }

    fun encrypt(plain: ByteArray, encKey: SecretKey): String {
        // Each call gets a fresh random nonce, since GCM must never reuse a nonce under one key.
        val nonce = ByteArray(NONCE_LENGTH_BYTES).also { random.nextBytes(it) }
        // A new Cipher each call, because Cipher instances are not thread-safe and this object is
        // shared.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, encKey, GCMParameterSpec(TAG_LENGTH_BITS, nonce))
        // Example: 10 plaintext bytes give 12 + 10 + 16 = 38 bytes, which encode to 52 base64
        // characters.
        return (nonce + cipher.doFinal(plain)).toByteString().base64()
    }

    /** 密钥不对或载荷被改动时抛出（AEADBadTagException 等），不返回未校验的明文。 */
    fun decrypt(text: String, encKey: SecretKey): ByteArray {
        // trim accepts a body with surrounding whitespace or a trailing newline.
        val payload = text.trim().decodeBase64()?.toByteArray()
            ?: throw SecurityViolation.decryptFailed("密文 base64 非法")
        // 28 bytes is the shortest valid payload: a nonce plus a tag with empty plaintext.
        if (payload.size < NONCE_LENGTH_BYTES + TAG_LENGTH_BYTES) {
            throw SecurityViolation.decryptFailed("密文长度非法")
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            encKey,
            GCMParameterSpec(TAG_LENGTH_BITS, payload, 0, NONCE_LENGTH_BYTES)
        )
        // Decrypts everything after the nonce; doFinal checks the tag before returning any bytes.
        return cipher.doFinal(payload, NONCE_LENGTH_BYTES, payload.size - NONCE_LENGTH_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_LENGTH_BYTES = 12
        const val TAG_LENGTH_BYTES = 16
        /**
         * 128-bit tag, matching TAG_LENGTH_BYTES.
         */
        const val TAG_LENGTH_BITS = TAG_LENGTH_BYTES * 8
    }
}

/*
 * Decrypts base64 AES-GCM payloads with a 32-byte key given in hex, then parses the UTF-8 JSON
 * into either a route list or a list of config URLs. Both public methods follow the same steps:
 * decode the key, check its length, decrypt, decode the text and parse it with Gson. URL lists are
 * then checked by normalizeConfigUrls. Bad keys, payloads or URL lists raise exceptions.
 */
package com.example.ppim.data.remote

import com.example.ppim.util.Constants
import com.google.gson.Gson

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import okio.ByteString.Companion.decodeBase64

object ConfigRouteCipher {
    private const val IV_LENGTH_BYTES = 12
    private const val TAG_LENGTH_BYTES = 16
    /**
     * 16 bytes times 8 gives 128, because GCMParameterSpec takes the tag length in bits.
     */
    private const val TAG_LENGTH_BITS = TAG_LENGTH_BYTES * Byte.SIZE_BITS

    private data class ConfigRoutes(val routes: List<Route>?)
    private data class ConfigUrls(val urls: List<String>?)

    fun decryptRoutes(b64: String, keyHex: String): List<Route> {
        val keyBytes = hexToBytes(keyHex)
        /**
         * 64 hex characters give the 32 bytes that AES-256 needs.
         */
        require(keyBytes.size == 32) { "ROUTE_CONFIG_KEY 非法(需 32 字节 hex)" }
        val plain = decryptPayload(b64, keyBytes)
        val text = String(plain, Charsets.UTF_8)
        val obj = Gson().fromJson(text, ConfigRoutes::class.java)
        /**
         * A missing routes field or a JSON null document becomes an empty list before
         * normalization.
         */
        return Constants.normalizeRoutes(obj?.routes ?: emptyList())
    }

    fun decryptUrls(b64: String, keyHex: String): List<String> {
        val keyBytes = hexToBytes(keyHex)
        require(keyBytes.size == 32) { "ROUTE_CONFIG_URL_KEY 非法(需 32 字节 hex)" }
        val plain = decryptPayload(b64, keyBytes)
        val text = String(plain, Charsets.UTF_8)
        val obj = Gson().fromJson(text, ConfigUrls::class.java)
        // Unlike routes, a missing urls field is an error, not an empty list.
        val urls = obj?.urls ?: throw IllegalArgumentException("config 链接载荷缺少 urls")
        return normalizeConfigUrls(urls)
    }

    internal fun normalizeConfigUrls(rawUrls: List<String>): List<String> {
        require(rawUrls.isNotEmpty()) { "config 链接至少需要 1 条" }
        val out = rawUrls.map { raw ->
            val value = raw.trim()
            require(value.isNotEmpty()) { "config 链接不能为空" }
            val parsed = value.toHttpUrlOrNull()
            require(parsed != null) { "config 链接必须是合法 http(s) URL" }
            // Dropping the fragment makes URLs that differ only after # compare equal.
            parsed.newBuilder().fragment(null).build().toString()
        }
        require(out.distinct().size == out.size) { "config 链接不能重复" }
        return out
    }

    /** 载荷格式：base64(12 字节 IV + AES-GCM 密文及 16 字节 tag) */
    private fun decryptPayload(b64: String, keyBytes: ByteArray): ByteArray {
        val payload = b64.decodeBase64()?.toByteArray()
            ?: throw IllegalArgumentException("config 密文 base64 非法")
        // 12 IV bytes plus 16 tag bytes is 28, so the payload needs at least 29 bytes to hold any
        // ciphertext.
        require(payload.size > IV_LENGTH_BYTES + TAG_LENGTH_BYTES) { "config 密文长度非法" }
        val iv = payload.copyOfRange(0, IV_LENGTH_BYTES)
        val ciphertextAndTag = payload.copyOfRange(IV_LENGTH_BYTES, payload.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyBytes, "AES"),
            GCMParameterSpec(TAG_LENGTH_BITS, iv)
        )
        // doFinal verifies the tag and throws if the key, IV or data do not match.
        return cipher.doFinal(ciphertextAndTag)
    }

    private fun hexToBytes(hex: String): ByteArray {
        val normalized = hex.trim()
        require(normalized.length % 2 == 0) { "hex 长度非法" }
        val out = ByteArray(normalized.length / 2)
        for (i in out.indices) {
            // Each pair of digits becomes one byte. For example, "ff" is 255, stored as -1.
            // Non-hex characters make toInt throw.
            out[i] = normalized.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}

// Stand-in for the app's backend (see StubServer.kt): the session encryption that session-init hands out and
// every business request and WebSocket frame uses (AES-GCM; the payload is base64 of a 12-byte nonce, then
// the ciphertext with its 16-byte tag), and the small JSON and logging helpers the other parts share.
package com.example.ppim.stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class Session(val id: String, private val key: SecretKey, val deviceId: String, val expiresAt: Long) {
    val keyBase64: String get() = Base64.getEncoder().encodeToString(key.encoded)

    fun encrypt(plain: ByteArray): String {
        val nonce = randomBytes(NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain))
    }

    /** Throws when the payload was not sealed with this session's key. */
    fun decrypt(text: String): ByteArray {
        val payload = Base64.getDecoder().decode(text.trim())
        require(payload.size >= NONCE_BYTES + TAG_BITS / 8) { "short payload" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, payload, 0, NONCE_BYTES))
        return cipher.doFinal(payload, NONCE_BYTES, payload.size - NONCE_BYTES)
    }

    private companion object {
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
    }
}

internal class Sessions {
    private val byId = HashMap<String, Session>()

    fun create(deviceId: String): Session {
        val session = Session(
            "s" + randomHex(16), SecretKeySpec(randomBytes(32), "AES"), deviceId,
            System.currentTimeMillis() + TTL_SECONDS * 1000L,
        )
        byId[session.id] = session
        return session
    }

    /** Null for an unknown or expired session. */
    fun find(id: String): Session? {
        val session = byId[id] ?: return null
        if (session.expiresAt < System.currentTimeMillis()) {
            byId.remove(id)
            return null
        }
        return session
    }

    companion object {
        const val TTL_SECONDS = 86_400
    }
}

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
private val random = SecureRandom()

internal fun randomBytes(n: Int) = ByteArray(n).also(random::nextBytes)

internal fun randomHex(bytes: Int) = randomBytes(bytes).joinToString("") { "%02x".format(it) }

internal fun randomDigits(n: Int) = (1..n).map { '0' + random.nextInt(10) }.joinToString("")

internal fun randomInt(bound: Int) = random.nextInt(bound)

internal fun log(message: String) = println("[stub-server] $message")

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (k, v) -> add(k, json(v)) } }

internal fun json(value: Any?): JsonElement = when (value) {
    null, Unit -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().apply { value.forEach { add(json(it)) } }
    else -> gson.toJsonTree(value)
}

internal fun JsonObject.str(name: String): String? =
    get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else null }

/*
 * Runs EncryptionInterceptor on an OkHttp client against MockWebServer, with a SessionCipher
 * configured for session "sid-1". Request bodies are sealed under the session key and sent with an
 * X-Session-Id header. Replies marked X-Encrypted: 1 are opened, while unmarked replies pass
 * through unchanged. The session-init body goes out plain, and a tampered sealed reply surfaces as
 * SecurityViolation.
 */
package com.example.ppim.data.remote.encryption

import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EncryptionInterceptorTest {
    private val server = MockWebServer().apply { start() }
    private val cipher = SessionCipher().apply {
        configure("sid-1", Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }))
    }
    /**
     * The key is read once from the snapshot, and the same key seals test replies and opens
     * recorded request bodies.
     */
    private val key = cipher.snapshot()!!.encKey
    private val client = OkHttpClient.Builder().addInterceptor(EncryptionInterceptor(cipher)).build()

    @After
    fun tearDown() = server.shutdown()

    private fun post(path: String, json: String) = client.newCall(
        Request.Builder().url(server.url(path)).post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute()

    private fun sealed(json: String) =
        MockResponse().setHeader("X-Encrypted", "1").setBody(cipher.encrypt(json.toByteArray(), key))

    @Test
    fun sealsTheBodyUnderTheSessionAndOpensTheReply() {
        server.enqueue(sealed("""{"code":0,"data":1}"""))
        val response = post("/ppim/auth/login", """{"username":"u"}""")

        assertEquals("""{"code":0,"data":1}""", response.body!!.string())
        val recorded = server.takeRequest()
        assertEquals("sid-1", recorded.getHeader("X-Session-Id"))
        // The server receives only ciphertext, and decrypting it with the session key recovers the
        // original JSON.
        assertEquals("""{"username":"u"}""", String(cipher.decrypt(recorded.body.readUtf8(), key)))
    }

    @Test
    fun passesUnsealedRepliesAndPlainPathsButFailsOnATamperedReply() {
        // This reply has no X-Encrypted header, so it is returned unchanged, even though it
        // carries a business error code.
        server.enqueue(MockResponse().setBody("""{"code":101001}"""))
        assertEquals("""{"code":101001}""", post("/ppim/user/info", "{}").body!!.string())

        server.enqueue(MockResponse().setBody("""{"code":0}"""))
        post("/ppim/session-init", """{"device_id":"d"}""").close()
        // This drains the /ppim/user/info request recorded above, so the next takeRequest returns
        // the session-init request.
        server.takeRequest()
        assertEquals("""{"device_id":"d"}""", server.takeRequest().body.readUtf8())

        val bytes = Base64.getDecoder().decode(cipher.encrypt("{}".toByteArray(), key))
        // Flipping the first byte breaks authentication. The interceptor reports the failed open
        // as SecurityViolation and not as the cipher's own exception.
        bytes[0] = (bytes[0] + 1).toByte()
        server.enqueue(MockResponse().setHeader("X-Encrypted", "1").setBody(Base64.getEncoder().encodeToString(bytes)))
        assertThrows(SecurityViolation::class.java) { post("/ppim/user/info", "{}") }
    }
}

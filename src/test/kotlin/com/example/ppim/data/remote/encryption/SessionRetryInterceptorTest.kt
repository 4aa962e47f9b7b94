/*
 * Stacks SessionRetryInterceptor ahead of EncryptionInterceptor on one client, whose SessionCipher
 * starts unconfigured. The first business call triggers a session-init handshake. When the server
 * answers 101001, the interceptor runs a new handshake and retries once, and a second 101001 is
 * handed back to the caller unchanged.
 */
package com.example.ppim.data.remote.encryption

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.AccountManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.util.NotificationHelper
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRetryInterceptorTest {
    private val server = MockWebServer().apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Context>().also { AndroidKeyStoreStandIn.install() }
    private val cipher = SessionCipher()
    /**
     * The interceptor's lambda reads factory only when a request runs, so the field can be
     * assigned in init after client exists.
     */
    private lateinit var factory: DynamicRetrofitFactory
    private val client = OkHttpClient.Builder()
        .addInterceptor(
            SessionRetryInterceptor(cipher, AccountManager(context, cipher, NotificationHelper(context)), { factory }, context)
        )
        .addInterceptor(EncryptionInterceptor(cipher))
        .build()

    init {
        // Both clients of the factory are this same client, so any call made through the factory
        // passes through the same interceptors to the same server.
        factory = DynamicRetrofitFactory(client, client)
        pointBackendRouteAt(context, server)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun session(id: String) = MockResponse().setBody(
        """{"code":0,"data":{"session_id":"$id","session_key":"${Base64.getEncoder().encodeToString(ByteArray(32))}","ttl":600}}"""
    )

    private fun expired() = MockResponse().setBody("""{"code":101001,"msg":"session"}""")

    @Test
    fun handshakesLazilyThenReinitialisesAndRetriesOnceOn101001() {
        // The queue order matches the request order: handshake, call, handshake, retried call.
        listOf(session("s1"), expired(), session("s2"), expired()).forEach(server::enqueue)
        val response = client.newCall(
            Request.Builder().url(server.url("/ppim/user/info"))
                .post("{}".toRequestBody("application/json".toMediaType())).build()
        ).execute()

        // After the single retry, the second 101001 reaches the caller, and there is no third
        // attempt.
        assertEquals(101001, JSONObject(response.body!!.string()).getInt("code"))
        val requests = List(server.requestCount) { server.takeRequest() }
        assertEquals(
            listOf("/ppim/session-init", "/ppim/user/info", "/ppim/session-init", "/ppim/user/info"),
            requests.map { it.path }
        )
        // Requests 1 and 3 are the business calls, and each carries the session id from the
        // handshake just before it.
        assertEquals(listOf("s1", "s2"), listOf(requests[1], requests[3]).map { it.getHeader("X-Session-Id") })
    }
}

/*
 * Checks that AuthInterceptor stamps each outgoing request with the saved login token and this
 * device's headers. It also checks that a request tagged with an AuthSessionSnapshot from a login
 * that has since been replaced is refused before it is sent. A MockWebServer records what arrives,
 * and the AccountManager built on the Robolectric context holds the session that the interceptor
 * reads.
 */
package com.example.ppim.data.remote

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthInterceptorTest {
    private val server = MockWebServer().apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Context>().also {
        // This runs inside the context initializer, so it happens before SessionCipher and
        // AccountManager are constructed further down, because property initializers run top to
        // bottom.
        AndroidKeyStoreStandIn.install()
        // The app starts crash capture before anyone can log in (IMApplication, after consent).
        CrashManager.initialize(it as Application)
    }
    private val accountManager = AccountManager(context, SessionCipher(), NotificationHelper(context))
    /**
     * The interceptor reads the session from the same accountManager instance the tests write to,
     * so each saveLoginInfo is visible to the next call.
     */
    private val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(accountManager, context)).build()

    @After
    fun tearDown() = server.shutdown()

    private fun request() = Request.Builder().url(server.url("/ppim/user/info"))

    @Test
    fun signsRequestsWithTheCurrentSessionAndThisDevice() {
        accountManager.saveLoginInfo("tok-1", 7, "u7", "n7", 0L)
        server.enqueue(MockResponse().setBody("""{"code":0}"""))
        client.newCall(request().build()).execute().close()

        val recorded = server.takeRequest()
        // The header is "Bearer " followed by the token most recently passed to saveLoginInfo.
        assertEquals("Bearer tok-1", recorded.getHeader("Authorization"))
        assertEquals(DeviceUtils.getDeviceId(context), recorded.getHeader("X-Device-Id"))
        assertEquals("android", recorded.getHeader("X-Device-Platform"))
        assertEquals(Build.MODEL, recorded.getHeader("X-Device-Model"))
        assertEquals(DeviceUtils.getAppVersion(), recorded.getHeader("X-App-Version"))
    }

    @Test
    fun refusesARequestTaggedWithAReplacedSession() {
        accountManager.saveLoginInfo("tok-1", 7, "u7", "n7", 0L)
        // The snapshot is taken while tok-1 is current, and the next line replaces that login, so
        // this snapshot now describes a session that no longer exists.
        val stale = accountManager.getAuthSessionSnapshot()!!
        accountManager.saveLoginInfo("tok-2", 8, "u8", "n8", 0L)

        assertThrows(StaleAuthSessionException::class.java) {
            client.newCall(request().tag(AuthSessionSnapshot::class.java, stale).build()).execute()
        }
        // No response was enqueued and nothing was recorded, which shows the interceptor throws
        // before passing the request down the chain.
        assertEquals(0, server.requestCount)
    }
}

/*
 * Wires the real NetworkModule providers by hand. The logging, auth, session-retry, encryption and
 * route-failure interceptors are fed into the main, WS-ticket and route OkHttp clients. A stored
 * route pointing at MockWebServer is resolved and marked before any client is built. The test then
 * checks that the public config API and the session API from DynamicRetrofitFactory both reach the
 * local server, in call order.
 */
package com.example.ppim.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.AccountManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.encryption.EncryptionInterceptor
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.encryption.SessionRetryInterceptor
import com.example.ppim.di.NetworkModule
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.util.NotificationHelper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 只写入线路设置（pp_backend_route / selected_route_v2），整个 HTTP 栈即指向本机服务。 */
@RunWith(RobolectricTestRunner::class)
class NetworkModuleRouteTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun theStoredRouteAloneSendsBothClientsToALocalServer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        pointBackendRouteAt(context, server)
        // The result of resolve is ignored, because only the marked, stored route matters here.
        runBlocking { BackendRouteResolver.resolve(context) }
        BackendRouteHolder.markResolved()

        AndroidKeyStoreStandIn.install()
        val cipher = SessionCipher()
        val accountManager = AccountManager(context, cipher, NotificationHelper(context))
        // SessionRetryInterceptor needs the factory, but the factory needs clients that already
        // contain that interceptor. The lambda on the retry line defers reading factory until a
        // request actually runs.
        lateinit var factory: DynamicRetrofitFactory
        val logging = NetworkModule.provideLoggingInterceptor()
        val auth = NetworkModule.provideAuthInterceptor(accountManager, context)
        // One SessionCipher instance is shared by AccountManager, the retry interceptor and the
        // encryption interceptor, so they all see the same session.
        val retry = SessionRetryInterceptor(cipher, accountManager, { factory }, context)
        val encryption = EncryptionInterceptor(cipher)
        val routeFailure = RouteFailureInterceptor(RouteSwitchManager(context))
        factory = NetworkModule.provideDynamicRetrofitFactory(
            NetworkModule.provideOkHttpClient(logging, auth, retry, encryption, routeFailure),
            NetworkModule.provideWsTicketOkHttpClient(logging, auth, retry, encryption, routeFailure)
        )
        val publicApi = NetworkModule.providePublicApiService(
            NetworkModule.providePublicApiRetrofit(
                NetworkModule.provideRouteOkHttpClient(logging, auth, retry, encryption, routeFailure)
            )
        )

        // MockWebServer answers queued responses in arrival order, so code 0 goes to the config
        // call and code 1 goes to session-init.
        server.enqueue(MockResponse().setBody("""{"code":0,"msg":"ok","data":null}"""))
        server.enqueue(MockResponse().setBody("""{"code":1,"msg":"x","data":null}"""))
        assertEquals(0, runBlocking { publicApi.getPublicConfig() }.code)
        // Receiving the code 1 body shows that the session API went to the same local server
        // through the factory's client.
        assertEquals(1, runBlocking { factory.resolveSessionApi().initSession(com.example.ppim.data.remote.dto.SessionInitRequest("d")) }.code)
        // List(2) takes the two recorded requests in order, which confirms both the paths and the
        // sequence of the calls.
        assertEquals(listOf("/ppim/config", "/ppim/session-init"), List(2) { server.takeRequest().path })
    }
}

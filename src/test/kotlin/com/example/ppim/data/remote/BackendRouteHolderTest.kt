/*
 * Shows that a route saved under "selected_route_v2" in the "pp_backend_route" preferences is
 * enough for BackendRouteHolder to build its API and WebSocket base URLs. It also shows that
 * BackendRouteInterceptor then rewrites an outgoing request onto the local MockWebServer.
 */
package com.example.ppim.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendRouteHolderTest {
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun theStoredRouteAlonePointsTheAppAtALocalServer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val api = "http://127.0.0.1:${server.port}"
        // commit() writes synchronously, so the route is on disk before BackendRouteHolder.init
        // reads it.
        context.getSharedPreferences("pp_backend_route", Context.MODE_PRIVATE).edit()
            .putString("selected_route_v2", """{"api":"$api","ws":"ws://127.0.0.1:${server.port}"}""")
            .commit()

        BackendRouteHolder.init(context)
        // 线路配置为空：解析不出候选，也不覆盖已存线路
        assertFalse(runBlocking { BackendRouteResolver.resolve(context) })
        // Marking the route resolved after resolve returned false leaves the holder on the stored
        // route.
        BackendRouteHolder.markResolved()

        // The holder appends "/ppim/" to the stored api value, and it appends "/ppim/ws" to the ws
        // value.
        assertEquals("$api/ppim/", BackendRouteHolder.apiBaseUrl)
        assertEquals("ws://127.0.0.1:${server.port}/ppim/ws", BackendRouteHolder.wsBaseUrl)
        server.enqueue(MockResponse().setBody("""{"code":0}"""))
        val client = OkHttpClient.Builder().addInterceptor(BackendRouteInterceptor()).build()
        // The host backend.invalid never resolves, so the call can reach the server only through
        // the interceptor's rewrite, which keeps the path unchanged.
        client.newCall(Request.Builder().url("http://backend.invalid/ppim/config").build()).execute().close()
        assertEquals("/ppim/config", server.takeRequest().path)
    }
}

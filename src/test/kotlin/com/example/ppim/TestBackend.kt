package com.example.ppim

import android.content.Context
import android.os.Looper
import com.example.ppim.data.remote.BackendRouteHolder
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/** Points the stored backend route (pp_backend_route / selected_route_v2) at [server] on this machine, and loads it. */
fun pointBackendRouteAt(context: Context, server: MockWebServer) = pointBackendRouteAt(context, server.port)

/** The same for a server on this machine's [port] (the stub server's). */
fun pointBackendRouteAt(context: Context, port: Int) {
    context.getSharedPreferences("pp_backend_route", Context.MODE_PRIVATE).edit()
        .putString("selected_route_v2", """{"api":"http://127.0.0.1:$port","ws":"ws://127.0.0.1:$port"}""")
        .commit()
    BackendRouteHolder.init(context)
}

/** Runs the main looper (where viewModelScope resumes) until [condition] holds; fails after [timeoutMs]. */
fun awaitOnMainLooper(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
        Thread.sleep(20)
    }
}

/*
 * Holds server configuration values, header names, a text size limit and the route cleanup used by
 * routing code. normalizeRoutes filters a route list down to entries whose API and WebSocket
 * addresses are non-empty and parse as URLs. It keeps the first of any duplicates, in input order.
 */
package com.example.ppim.util

import com.example.ppim.data.remote.Route

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object Constants {
    // --- Server configuration ---
    val routeConfigUrl: String? = "".ifBlank { null }
    val routeConfigUrlKey: String? = "".ifBlank { null }
    val routeConfigKey: String? = "".ifBlank { null }
    val backendBaseUrlFallback: String = ""

    // --- Shared routing helpers ---
    fun normalizeRoutes(routes: List<Route>): List<Route> {
        val result = mutableListOf<Route>()
        val seen = mutableSetOf<String>()
        for (route in routes) {
            val api = route.api.trim().trimEnd(*charArrayOf())
            val ws = route.ws.trim().trimEnd(*charArrayOf())
            // A route missing either address is dropped whole rather than partly kept.
            if (api.isEmpty() || ws.isEmpty()) continue
            if (api.toHttpUrlOrNull() == null) continue
            if (!ws.startsWith("", ignoreCase = true) && !ws.startsWith("", ignoreCase = true)) continue
            val wsHttp = ws
                .replaceFirst("", "https://", ignoreCase = true)
                .replaceFirst("", "http://", ignoreCase = true)
            // Only this check uses the converted form; the kept Route carries the trimmed ws.
            if (wsHttp.toHttpUrlOrNull() == null) continue

            // Duplicates are judged on the trimmed pair, so entries that differ only in
            // surrounding spaces collapse into one.
            val key = "$api|$ws"
            if (seen.add(key)) {
                result.add(Route(api, ws))
            }
        }
        return result
    }

    // --- 長文字限制 ---
    const val MAX_LONG_TEXT_BYTES = 10000

    // --- Header names ---
    const val HEADER_AUTHORIZATION = "Authorization"
    const val HEADER_DEVICE_ID = "X-Device-Id"
    const val HEADER_DEVICE_MODEL = "X-Device-Model"
    const val HEADER_DEVICE_PLATFORM = "X-Device-Platform"
    const val HEADER_APP_VERSION = "X-App-Version"
}

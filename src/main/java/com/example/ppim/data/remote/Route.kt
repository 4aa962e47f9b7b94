/*
 * Pairs API and WebSocket addresses and derives base URLs: blank yields an empty URL, otherwise
 * "/ppim/" or "/ppim/ws" is appended.
 */
package com.example.ppim.data.remote

data class Route(
    val api: String,
    val ws: String,
) {
    val apiBaseUrl: String
        get() =
            if (api.isBlank()) {
                ""
            } else {
                "${api.trimEnd(*charArrayOf())}/ppim/"
            }

    val wsBaseUrl: String
        get() =
            if (ws.isBlank()) {
                ""
            } else {
                "${ws.trimEnd(*charArrayOf())}/ppim/ws"
            }
}

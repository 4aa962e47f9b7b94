/*
 * Adapts WsManager into a string callback that sends app state silently.
 */
package com.example.ppim.data.remote.ws

internal class AppStateSender(private val ws: WsManager) : (String) -> Unit {
    override fun invoke(state: String) = ws.sendAppStateSilently(state)
}

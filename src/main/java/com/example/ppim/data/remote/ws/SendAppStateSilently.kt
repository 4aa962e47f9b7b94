/*
 * Adapts WsManager.sendAppStateSilently to a string callback by casting the stored receiver.
 */
package com.example.ppim.data.remote.ws

internal class SendAppStateSilently(private val receiver: Any) : (String) -> Unit {
    override fun invoke(state: String) {
        (receiver as WsManager).sendAppStateSilently(state)
    }
}

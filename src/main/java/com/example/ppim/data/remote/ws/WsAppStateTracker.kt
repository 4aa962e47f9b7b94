/*
 * Holds the latest foreground or background state and passes it to the sender while connected;
 * onConnected replays the latest state, so changes made while disconnected are sent once the
 * connection opens.
 */
package com.example.ppim.data.remote.ws

/** Remembers app state while disconnected and sends the newest state after OPEN. */
internal class WsAppStateTracker(
    private val lock: Any,
    initialState: String = FOREGROUND,
) {
    private var connected = false
    private var latestState = initialState

    fun update(state: String, sender: (String) -> Unit) {
        require(state == FOREGROUND || state == BACKGROUND)
        synchronized(lock) {
            latestState = state
            // The sender runs inside the lock, so updates and replays cannot interleave or arrive
            // out of order.
            if (connected) sender(state)
        }
    }

    fun onConnected(sender: (String) -> Unit) {
        synchronized(lock) {
            connected = true
            sender(latestState)
        }
    }

    fun onDisconnected() {
        synchronized(lock) { connected = false }
    }

    companion object {
        const val FOREGROUND = "foreground"
        const val BACKGROUND = "background"
    }
}

/*
 * Stores one wanted user id atomically, with zero meaning none; a reconnect is approved only when
 * the active user matches that id.
 */
package com.example.ppim.data.remote.ws

import java.util.concurrent.atomic.AtomicInteger

/** Explicit user intent used for lifecycle-driven reconnect decisions. */
class WsConnectionIntent {
    private val wantedUserId = AtomicInteger(NO_USER)

    fun markWanted(userId: Int) {
        require(userId > 0)
        wantedUserId.set(userId)
    }

    fun clear() {
        wantedUserId.set(NO_USER)
    }

    fun wantedUserId(): Int? = wantedUserId.get().takeIf { it > 0 }

    /**
     * A null active user never reconnects, and after clear() no positive id matches.
     */
    fun shouldReconnect(activeUserId: Int?): Boolean =
        activeUserId != null && wantedUserId.get() == activeUserId

    private companion object {
        const val NO_USER = 0
    }
}

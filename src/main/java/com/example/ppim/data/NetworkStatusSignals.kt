/*
 * Keeps the latest connection failure and sync failure for the current owner and publishes them as
 * a StateFlow. Record is synchronized, so the episode counter and the read-modify-write of state
 * cannot interleave. A repeated failure keeps its episode id, and a success clears it, so the next
 * failure gets a new id.
 */
package com.example.ppim.data

import android.os.SystemClock
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class NetworkStatusSignals @Inject constructor() {
    private val state = MutableStateFlow(NetworkFailures())
    internal val failures: StateFlow<NetworkFailures> = state.asStateFlow()
    private var episode = 0L

    @Synchronized
    internal fun record(
        owner: NetworkStatusOwner,
        connection: Boolean,
        failed: Boolean,
        now: Long = SystemClock.elapsedRealtime()
    ) {
        val current = state.value
        // Reports from an older owner epoch are ignored
        if (owner.epoch < (current.owner?.epoch ?: -1L)) return

        // An owner with an equal or newer epoch that differs from the current one replaces the
        // record and drops the old owner's failures.
        val state = if (current.owner == owner) current else NetworkFailures(owner, null, null)
        val previous = if (connection) state.connection else state.sync
        // One counter serves both kinds, so ids never repeat between connection and sync.
        val failure = if (failed) NetworkFailure(previous?.episode ?: ++episode, now) else null

        this.state.value = when {
            connection -> state.copy(connection = failure)
            else -> state.copy(sync = failure)
        }
    }
}

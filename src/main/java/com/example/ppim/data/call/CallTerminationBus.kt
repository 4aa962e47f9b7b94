/*
 * Broadcasts call-termination signals and records the highest terminal event version for each call
 * id, so callers can ask whether an invite has already ended. The map is guarded by lock and
 * capped at 64 calls, and the flow replays the last 16 signals to new collectors.
 */
package com.example.ppim.data.call

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class CallTerminationBus @Inject constructor() {
    private val lock = Any()
    private val terminalVersions = LinkedHashMap<String, Int>()
    private val _events = MutableSharedFlow<CallTerminationSignal>(
        replay = MAX_REPLAY,
        extraBufferCapacity = MAX_REPLAY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<CallTerminationSignal> = _events.asSharedFlow()

    fun publish(signal: CallTerminationSignal) {
        synchronized(lock) {
            // Versions only rise: publishing 2 after 3 keeps 3.
            terminalVersions[signal.callId] = maxOf(terminalVersions[signal.callId] ?: 0, signal.eventVersion)
            while (terminalVersions.size > MAX_TERMINAL_CALLS) terminalVersions.remove(terminalVersions.keys.first())
        }
        // With DROP_OLDEST this emit neither suspends nor fails, and it runs after the map update.
        _events.tryEmit(signal)
    }

    /**
     * Unknown ids count as 0: with 3 recorded, invites of version 1 to 3 are terminal and version
     * 4 is not.
     */
    fun isTerminal(callId: String, inviteEventVersion: Int): Boolean = synchronized(lock) {
        (terminalVersions[callId] ?: 0) >= inviteEventVersion
    }

    fun hasTerminal(callId: String): Boolean = synchronized(lock) { terminalVersions.containsKey(callId) }

    private companion object {
        const val MAX_REPLAY = 16
        const val MAX_TERMINAL_CALLS = 64
    }
}

/*
 * Handles WebSocket connection events and first discards any from an old socket generation or
 * account epoch. For a current event it flushes queued startup sends under startupSendMutex, then
 * pending read reports, and then schedules unread reconciliation for that owner.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.L
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class WsConnectionCollector(
    private val repository: ChatRepository
) : FlowCollector<WsManager.WsConnectionEnvelope> {
    override suspend fun emit(value: WsManager.WsConnectionEnvelope) {
        // Both checks must pass, so an event from the current socket that carries an earlier epoch
        // of the same user is still ignored.
        if (!repository.wsManager.isCurrentEventGeneration(value.socketGeneration) ||
            !repository.accountManager.isCurrentAccountEpoch(
                value.ownerUserId,
                value.ownerEpoch
            )
        ) {
            L.d(
                "CHAT: Ignore stale WS connection event for " +
                    "${value.ownerUserId}/${value.ownerEpoch}"
            )
            return
        }
        val owner = AccountEpochSnapshot(value.ownerUserId, value.ownerEpoch)
        try {
            repository.startupSendMutex.withLock {
                repository.flushStartupSendsLocked(owner)
            }
            L.d("CHAT: WS connected — flushing pending read reports for ${owner.userId}/${owner.epoch}")
            repository.flushPendingReadReports(owner)
            repository.scheduleUnreadReconciliation()
        } catch (e: CancellationException) {
            // Rethrows if this collector's own coroutine is cancelled; otherwise the cancellation
            // came from the flush work and is only logged.
            coroutineContext.ensureActive()
            L.d("CHAT: Pending read flush cancelled for stale owner ${owner.userId}/${owner.epoch}")
        } catch (e: Exception) {
            L.e(
                "CHAT: Pending read flush failed; retained for the next connection",
                e
            )
        }
    }
}

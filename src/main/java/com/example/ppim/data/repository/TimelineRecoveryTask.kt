/*
 * Runs one background timeline recovery pass for an account epoch: sync from the stored watermark,
 * drain buffered gap events, then record the result. Success clears the sync issue flag and emits
 * an authoritative refresh. Failure marks the sync issue and doubles the retry delay held in the
 * shared Ref.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class TimelineRecoveryTask(
    private val repository: ChatRepository,
    private val owner: AccountEpochSnapshot,
    private val retryDelayMs: Ref.LongRef,
) {
    suspend fun run() {
        try {
            with(repository) {
                val currentSeq = accountManager.getLastSyncedSeq(owner.userId)
                L.i("CHAT: Background Timeline recovery from seq=$currentSeq")
                syncTimelineInternal(currentSeq, false, owner)
                drainGapBuffer()
                // The watermark is read again after syncing and draining, so the owner records the
                // sequence this pass reached.
                ensureTimelineOwner(
                    owner.userId,
                    owner.epoch,
                    0,
                    accountManager.getLastSyncedSeq(owner.userId)
                )
                _hasSyncIssue.value = false
                recordSyncStatus(owner, false)
                _timelineAuthoritativeRefresh.tryEmit(Unit)
                L.i("CHAT: Background Timeline recovery completed")
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not recorded as a sync failure and does not grow the
            // delay.
            throw e
        } catch (e: Exception) {
            repository.ensureTimelineOwner(
                owner.userId, owner.epoch, 0, 0L
            )
            repository._hasSyncIssue.value = true
            repository.recordSyncStatus(owner, true)
            // Exponential backoff, capped at the repository's maximum delay
            retryDelayMs.element = (retryDelayMs.element * 2)
                .coerceAtMost(repository.TIMELINE_RECOVERY_MAX_DELAY_MS)
            // The logged delay is the value after doubling, so 4000 ms becomes 8000 ms unless the
            // cap is lower.
            L.e(
                "CHAT: Background Timeline recovery failed; retry in ${retryDelayMs.element}ms",
                e
            )
        }
    }
}

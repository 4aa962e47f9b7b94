/*
 * Runs the gap timeline sync from lastSeq for the owner and records success or failure. On success
 * it emits an authoritative refresh signal. Cancellation propagates, while other errors are logged
 * and recorded as failed.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L
import java.util.concurrent.CancellationException

/**
 * Gap同步执行体：同步时间线并记录同步状态
 */
internal suspend fun ChatRepository.scheduleGapSyncRun(lastSeq: Long, gapOwner: AccountEpochSnapshot) {
    try {
        syncTimelineInternal(lastSeq, owner = gapOwner)
        recordSyncStatus(
            owner = gapOwner,
            failed = false
        )
        // tryEmit does not suspend; if the flow cannot accept the value, this signal is dropped.
        _timelineAuthoritativeRefresh.tryEmit(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        recordSyncStatus(
            owner = gapOwner,
            failed = true
        )
        L.e("CHAT: Gap sync failed", e)
    }
}

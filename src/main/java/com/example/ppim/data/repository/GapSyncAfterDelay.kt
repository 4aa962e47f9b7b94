/*
 * Waits out the delay, then runs a gap timeline sync for one owner (user id plus epoch) if that
 * owner's buffered events skip past the last synced seq. A cooldown on lastGapSyncTime limits how
 * often the sync runs. Afterwards it drains gapBuffer and clears gapSyncJob. If events for the
 * same owner are still buffered and that epoch is still current, it schedules itself again. Every
 * read of gapBuffer locks on the buffer itself.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun ChatRepository.gapSyncAfterDelay(delayMs: Long, gapOwner: AccountEpochSnapshot) {
    delay(delayMs)
    ensureTimelineOwner(gapOwner.userId, gapOwner.epoch, 0, 0L)
    // 当前账户在gapBuffer中无待处理事件时无需同步
    val hasCurrentOwnerBufferedEvent = synchronized(gapBuffer) {
        gapBuffer.any { it.ownerUserId == gapOwner.userId && it.ownerEpoch == gapOwner.epoch }
    }
    if (!hasCurrentOwnerBufferedEvent) {
        gapSyncJob = null
        return
    }

    val lastSeq = accountManager.getLastSyncedSeq(gapOwner.userId)
    val hasGap = synchronized(gapBuffer) {
        gapBuffer.any {
            it.ownerUserId == gapOwner.userId &&
                it.ownerEpoch == gapOwner.epoch &&
                (it.json.get("seq")?.asLong ?: 0L) > lastSeq + 1
        }
    }
    if (hasGap) {
        // 冷却检查：避免频繁同步
        val now = System.currentTimeMillis()
        val timeSinceLastSync = now - lastGapSyncTime
        if (timeSinceLastSync >= GAP_SYNC_COOLDOWN_MS) {
            L.i("CHAT: Gap sync triggered | lastSeq=$lastSeq")
            lastGapSyncTime = now
            // The sync starts from the lastSeq read above, not from a fresh value.
            runSync(gapOwner, TimelineSyncCoordinator.Kind.GAP, false) {
                scheduleGapSyncRun(lastSeq, gapOwner)
            }
        } else {
            L.d("CHAT: Gap sync in cooldown, skipping sync")
        }
    }

    // 排空gap缓冲；失败时保留缓冲事件
    try {
        drainGapBuffer()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being logged as a drain
        // failure.
        throw e
    } catch (e: Exception) {
        L.e("CHAT: Gap buffer drain failed; buffered events retained", e)
    }
    val retryAfterCancelledSync = synchronized(gapBuffer) {
        gapBuffer.any { it.ownerUserId == gapOwner.userId && it.ownerEpoch == gapOwner.epoch }
    }
    // 重置gapSyncJob，允许后续重新调度
    gapSyncJob = null
    // Events still buffered for this owner mean the drain did not consume them, so a retry is
    // scheduled from the cooldown, the time since the last sync and the minimum retry delay; it is
    // skipped once the account epoch has changed.
    if (retryAfterCancelledSync && accountManager.isCurrentAccountEpoch(gapOwner.userId, gapOwner.epoch)) {
        scheduleGapSync(
            nextGapRetryDelayMillis(
                elapsedSinceLastSyncMs = System.currentTimeMillis() - lastGapSyncTime,
                cooldownMs = GAP_SYNC_COOLDOWN_MS,
                minimumRetryMs = GAP_RETRY_MIN_DELAY_MS
            )
        )
    }
}

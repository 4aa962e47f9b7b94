package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Resets server-derived local state for the sync owner under the timeline commit lock.
 */
internal suspend fun syncTimelineInternal(
    repository: ChatRepository,
    syncOwnerUserId: Int,
    syncOwner: AccountEpochSnapshot,
    currentSeq: Ref.LongRef,
    myUserId: Int,
) {
    repository.timelineCommitMutex.withLock {
        // Stops before the reset marker or any deletion if the sync owner or epoch no longer
        // matches.
        repository.ensureTimelineOwner(syncOwnerUserId, syncOwner.epoch, 0, currentSeq.element)
        // The cold-start reset marker must be stored before any local data is deleted.
        check(
            repository.accountManager.beginColdStartReset(myUserId, syncOwner.epoch),
        ) { "Failed to persist data_lost cold-start reset" }
        // The mutex stays held across this suspending clear, so no timeline commit interleaves
        // with it.
        withContext(Dispatchers.IO) {
            clearTimelineServerData(repository, myUserId)
        }
        repository.fetchedInitialConvIds.clear()
        repository.memberCacheUpdateTimes.clear()
        repository.messagePreloadCache.clear()
        // gapBuffer is also guarded by its own monitor, so it is cleared under that lock.
        synchronized(repository.gapBuffer) { repository.gapBuffer.clear() }
        // Owner and epoch are rechecked after the suspending clear, since they may have changed
        // meanwhile.
        repository.ensureTimelineOwner(syncOwnerUserId, syncOwner.epoch, 0, currentSeq.element)
    }
}

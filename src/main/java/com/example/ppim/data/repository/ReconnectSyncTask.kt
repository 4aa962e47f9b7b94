/*
 * On socket reconnect, re-asserts the timeline owner for the observed account epoch, then syncs by
 * warm start while the socket manager buffers, or by buffered incremental sync otherwise.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L

internal class ReconnectSyncTask(
    private val observationOwner: AccountEpochSnapshot?,
    private val repository: ChatRepository,
) {
    suspend fun run() {
        // With no observed account the task returns before touching the repository.
        val owner = observationOwner ?: return
        repository.ensureTimelineOwner(
            owner.userId,
            owner.epoch,
            0,
            0L
        )
        if (repository.wsManager.isInBufferingMode()) {
            L.d("CHAT: Reconnect callback in buffering mode, continuing warm start sync...")
            repository.performWarmStartSync(owner)
        } else {
            L.d("CHAT: Reconnect callback triggered, performing buffered incremental sync...")
            repository.syncTimelineWithBuffering(owner)
        }
    }
}

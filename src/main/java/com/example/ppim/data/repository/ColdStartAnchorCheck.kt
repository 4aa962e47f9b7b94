package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Commit cold-start anchor off main thread; if not durably committed, reset epoch/seq and throw.
 *
 * nested in initializeCold.
 */
internal class ColdStartAnchorCheck(
    private val repository: ChatRepository,
    private val myUserId: Int,
    private val owner: AccountEpochSnapshot,
) {
    suspend fun commit(seq: Long) {
        val committed = withContext(Dispatchers.IO) { CommitColdAnchor(repository, seq, myUserId, owner).invoke() }
        if (!committed) {
            repository.ensureTimelineOwner(myUserId, owner.epoch, 0, seq)
            error("Failed to durably commit cold-start anchor for owner=$myUserId seq=$seq")
        }
    }
}

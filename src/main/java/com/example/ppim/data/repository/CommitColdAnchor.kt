package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

/**
 * Advances the last synced seq to the cold-start anchor; returns whether it was committed.
 *
 * nested in initializeCold.
 */
internal class CommitColdAnchor(
    private val repository: ChatRepository,
    private val anchor: Long,
    private val myUserId: Int,
    private val owner: AccountEpochSnapshot,
) {
    suspend operator fun invoke(): Boolean = repository.accountManager.advanceLastSyncedSeq(anchor, myUserId, owner.epoch)
}

/*
 * Clears a conversation's messages while holding the timeline commit mutex, after checking that
 * the timeline still belongs to this user and epoch.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

import kotlinx.coroutines.sync.withLock

internal suspend fun ChatRepository.clearConversationMessagesLocked(
    myUserId: Int,
    owner: AccountEpochSnapshot,
    convId: Int,
    clearedBeforeMsgId: String,
    localMessageIdsAtRequest: List<String>
) {
    timelineCommitMutex.withLock {
        // Running inside the lock keeps another commit from getting between the ownership check
        // and the clear.
        ensureTimelineOwner(myUserId, owner.epoch, 107, 0L)
        applyConversationClear(convId, myUserId, clearedBeforeMsgId, localMessageIdsAtRequest)
    }
}

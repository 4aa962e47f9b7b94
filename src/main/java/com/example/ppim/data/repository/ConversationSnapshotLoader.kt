/*
 * Loads the conversation snapshot for one account epoch while owner subscription and five related
 * fetches run alongside it, then applies the snapshot and sets the timeline owner. Results leave
 * through two Ref holders: first the conversation list, then the map that
 * applyConversationSnapshot returns.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.dto.ConversationDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend inline fun ChatRepository.loadConversationSnapshot(
    conversationSnapshotLastMsgIds: Ref.ObjectRef<Map<Int, String>>,
    conversationSnapshotData: Ref.ObjectRef<List<ConversationDto>>,
    owner: AccountEpochSnapshot,
    myUserId: Int,
    localWatermark: Long,
) {
    // coroutineScope returns only after the async request and every launched job finish; if any
    // child fails, the rest are cancelled and the error propagates, so nothing below runs.
    coroutineScope {
        val snapshot = async {
            requestConversationSnapshot(true, owner)
        }
        launch {
            subscribeOwner(
                userId = owner.userId,
                epoch = owner.epoch,
            )
        }
        launch {
            fetchGroupList(owner)
        }
        launch {
            fetchUserProfileForOwner(owner)
        }
        launch {
            fetchFriendRequests(owner)
        }
        launch {
            fetchGroupInvites(owner)
        }
        launch {
            authRepository.fetchBindingsSnapshot(owner.userId, owner.epoch)
        }
        // The snapshot is stored only after await resumes, while sibling fetches may still be
        // running.
        conversationSnapshotData.element = snapshot.await()
    }
    // The snapshot list must have been stored by the scope above.
    val conversations = conversationSnapshotData.element
        ?: throw UninitializedPropertyAccessException(
            "lateinit property conversationSnapshotData has not been initialized"
        )
    conversationSnapshotLastMsgIds.element = applyConversationSnapshot(
        conversations,
        true,
        owner,
        true,
    )
    // Runs last, after the snapshot has been applied and all concurrent fetches have completed.
    ensureTimelineOwner(
        myUserId,
        owner.epoch,
        0,
        localWatermark,
    )
}

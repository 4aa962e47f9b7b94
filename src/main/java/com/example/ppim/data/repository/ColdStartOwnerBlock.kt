/*
 * Holds the arguments for one call to repository.loadConversationSnapshot, so that the call can
 * run later as a suspend function object.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.dto.ConversationDto
import kotlin.jvm.internal.Ref

/**
 * nested in initializeCold.
 * Loads the conversation snapshot (and the owner's other lists) inside the owner's database.
 */
internal class ColdStartOwnerBlock(
    private val conversationSnapshotLastMsgIds: Ref.ObjectRef<Map<Int, String>>,
    private val repository: ChatRepository,
    private val conversationSnapshotData: Ref.ObjectRef<List<ConversationDto>>,
    private val owner: AccountEpochSnapshot,
    private val myUserId: Int,
    private val localWatermark: Long,
) {
    suspend operator fun invoke() {
        // The two Ref.ObjectRef holders are passed as they are, so any value the callee stores in
        // their element is seen by every holder of the same refs.
        repository.loadConversationSnapshot(
            conversationSnapshotLastMsgIds,
            conversationSnapshotData,
            owner,
            myUserId,
            localWatermark,
        )
    }
}

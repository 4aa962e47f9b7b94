package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.dto.ConversationDto
import kotlin.jvm.internal.Ref

/**
 * nested in initializeCold.
 * Runs the cold-start owner block inside the owner's database.
 */
internal class InitializeColdWithOwner(
    private val repository: ChatRepository,
    private val snapshot: AccountEpochSnapshot,
    private val conversationSnapshotLastMsgIds: Ref.ObjectRef<Map<Int, String>>,
    private val conversationSnapshotData: Ref.ObjectRef<List<ConversationDto>>,
    private val myUserId: Int,
    private val localWatermark: Long,
) {
    suspend operator fun invoke() {
        repository.withOwnerDatabase(
            snapshot,
            ColdStartOwnerBlock(
                conversationSnapshotLastMsgIds,
                repository,
                conversationSnapshotData,
                snapshot,
                myUserId,
                localWatermark,
            ),
        )
    }
}

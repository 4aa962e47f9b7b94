/*
 * Writes one page of fetched message history into local storage while holding the timeline commit
 * lock, then reapplies the peer's read marker and returns whether more history remains. The
 * ownership check runs first, and the purged and recall-replacement ids are loaded before
 * conversion. response.data must be non-null, or the !! throws.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.MessageHistoryResponse
import com.example.ppim.util.L
import kotlinx.coroutines.sync.withLock

internal class FetchMessageHistoryBlock(
    private val repository: ChatRepository,
    private val owner: AccountEpochSnapshot,
    private val myUserId: Int,
    private val response: ApiResponse<MessageHistoryResponse>,
    private val convId: Int,
) {
    suspend operator fun invoke(): Boolean {
            // Other writers that lock timelineCommitMutex cannot interleave with the check, the
            // insert and the read-marking below.
            repository.timelineCommitMutex.withLock {
                    repository.ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
            // Both id sets are loaded once for this user and handed to convertMessageDtos.
            val purgedIds = repository.deletedMessageDao.getAllDeletedMessageIds(myUserId).toSet()
            val recallReplacementIds = repository.messageDao.getRecallReplacementIds(myUserId).toSet()
            val msgs = repository.convertMessageDtos(
                            response.data!!.items,
                            myUserId,
                            owner.epoch,
                convId,
                purgedIds,
                recallReplacementIds
                        )
            repository.messageDao.insertMessages(msgs)
            L.d("CHAT: fetchMessageHistory success convId=$convId count=${msgs.size} hasMore=${response.data!!.has_more}")

            // This runs after the insert, so the fetched rows can be marked read too; a missing
            // conversation or an empty peer read id skips it.
            val convInfo = repository.conversationDao.getConversation(convId, myUserId)
            val peerReadId = convInfo?.peerLastReadMsgId
            if (!peerReadId.isNullOrEmpty()) {
                repository.messageDao.markMessagesAsReadByMsgId(convId, myUserId, peerReadId)
            }

                    // Returning inside withLock still releases the mutex.
                    return response.data!!.has_more
            }
    }
}

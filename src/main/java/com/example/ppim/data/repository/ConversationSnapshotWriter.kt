/*
 * Persists one server snapshot of conversations for a single owner, optionally wiping that user's
 * server messages first. For each conversation it stores the converted recent messages, records
 * them in the caller's preloadedByConversation map, appends surviving system-card DTOs to the
 * caller's systemCards list, marks the initial messages as fetched and applies the peer's read
 * position. ensureTimelineOwner runs with the same arguments both before the first write and after
 * the last.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.dto.ConversationDto
import com.example.ppim.data.remote.dto.MessageDto
import com.example.ppim.util.L

/** Writes a conversation snapshot to the local cache. */
internal class ConversationSnapshotWriter(
    private val repository: ChatRepository,
    private val myUserId: Int,
    private val owner: AccountEpochSnapshot,
    private val rebuildServerMessageCache: Boolean,
    private val snapshot: List<ConversationDto>,
    private val deletedIds: Set<String>,
    private val recallReplacementIds: Set<String>,
    private val preloadedByConversation: LinkedHashMap<Int, List<MessageEntity>>,
    private val systemCards: MutableList<MessageDto>
) {

    suspend fun write() {
        repository.ensureTimelineOwner(myUserId, owner.epoch, 0, 0L)
        if (rebuildServerMessageCache) {
            repository.messageDao.deleteServerMessages(myUserId)
        }

        for (conversation in snapshot) {
            // Cache the recent messages delivered with the snapshot.
            val dtos = conversation.recent_messages
            L.d("CHAT: 会话 ${conversation.id} recent_messages: ${dtos?.size ?: 0} 条")
            // A conversation with no recent messages, or whose messages all drop out in
            // conversion, is still marked as fetched below.
            if (!dtos.isNullOrEmpty()) {
                val recentEntities = repository.convertMessageDtos(
                    dtos,
                    myUserId,
                    owner.epoch,
                    conversation.id,
                    deletedIds,
                    recallReplacementIds
                )
                if (recentEntities.isNotEmpty()) {
                    repository.messageDao.insertMessages(recentEntities)
                    preloadedByConversation[conversation.id] = recentEntities
                    // Conversion may drop DTOs, so only ids that became entities qualify as system
                    // cards; a type-6 DTO with JSON-object content that was filtered out is
                    // skipped.
                    val keptIds = recentEntities.map { it.id }.toHashSet()
                    dtos.forEach { dto ->
                        if (keptIds.contains(dto.id) && dto.msg_type == 6 && dto.content.isJsonObject) {
                            systemCards.add(dto)
                        }
                    }
                }
            }

            // Mark the conversation's initial messages as fetched.
            repository.conversationDao.updateInitialMessagesFetched(
                conversation.id,
                myUserId,
                true
            )

            // Refresh the peer's read receipt state.
            val friendRead = conversation.friend_last_read_msg_id?.toLongOrNull() ?: 0L
            // A missing or non-numeric id yields 0 and skips marking, while "0042" parses to 42
            // and is passed on as "42".
            if (friendRead > 0L) {
                repository.messageDao.markMessagesAsReadByMsgId(
                    conversation.id,
                    myUserId,
                    friendRead.toString()
                )
            }
        }
        repository.ensureTimelineOwner(myUserId, owner.epoch, 0, 0L)
    }
}

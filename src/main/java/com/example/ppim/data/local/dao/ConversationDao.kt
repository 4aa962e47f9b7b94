package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {

    /**
     * Pinned rows come first, most recently pinned first. Unpinned rows get NULL for the second
     * key, so it leaves their order alone. The rest sort by latest message, and id breaks ties so
     * equal timestamps keep a stable order.
     */
    @Query("""SELECT * FROM conversations
        WHERE owner_id = :ownerId
        ORDER BY is_pinned DESC,
                 CASE WHEN is_pinned = 1 THEN pinned_at ELSE NULL END DESC,
                 last_message_at DESC,
                 id DESC""")
    fun getAllConversations(ownerId: Int): Flow<List<ConversationEntity>>

    /**
     * LEFT JOIN keeps conversations with no matching users row, and their is_online is then NULL.
     * The join also matches owner_id, so a user row stored under another owner is never picked up.
     */
    @Query("""SELECT c.*, u.is_online FROM conversations c
        LEFT JOIN users u ON u.id = c.peer_id AND u.owner_id = c.owner_id
        WHERE c.owner_id = :ownerId
        ORDER BY c.is_pinned DESC,
                 CASE WHEN c.is_pinned = 1 THEN c.pinned_at ELSE NULL END DESC,
                 c.last_message_at DESC,
                 c.id DESC""")
    fun getAllConversationsWithOnlineStatus(ownerId: Int): Flow<List<ConversationWithOnlineStatus>>

    /**
     * Same join and ordering as the Flow variant, read once without observing.
     */
    @Query("""SELECT c.*, u.is_online FROM conversations c
        LEFT JOIN users u ON u.id = c.peer_id AND u.owner_id = c.owner_id
        WHERE c.owner_id = :ownerId
        ORDER BY c.is_pinned DESC,
                 CASE WHEN c.is_pinned = 1 THEN c.pinned_at ELSE NULL END DESC,
                 c.last_message_at DESC,
                 c.id DESC""")
    suspend fun getAllConversationsWithOnlineStatusOnce(ownerId: Int): List<ConversationWithOnlineStatus>

    @Query("SELECT * FROM conversations WHERE id = :id AND owner_id = :ownerId LIMIT 1")
    suspend fun getConversation(id: Int, ownerId: Int): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE id = :id AND owner_id = :ownerId LIMIT 1")
    fun observeConversation(id: Int, ownerId: Int): Flow<ConversationEntity?>

    @Query("SELECT * FROM conversations WHERE id = :id AND conversation_type = :type AND owner_id = :ownerId LIMIT 1")
    fun observeOwnedConversation(id: Int, type: Int, ownerId: Int): Flow<ConversationEntity?>

    @Query("SELECT * FROM conversations WHERE group_id = :groupId AND conversation_type = 2 AND owner_id = :ownerId LIMIT 1")
    fun observeOwnedGroupConversation(groupId: Int, ownerId: Int): Flow<ConversationEntity?>

    /**
     * Matched only by conversation_type 1 together with peer_id 1.
     */
    @Query("""SELECT * FROM conversations
        WHERE conversation_type = 1 AND peer_id = 1 AND owner_id = :ownerId
        LIMIT 1""")
    fun observeOwnedSystemConversation(ownerId: Int): Flow<ConversationEntity?>

    @Query("""SELECT id FROM conversations
        WHERE conversation_type = 0 AND peer_id = :peerId AND owner_id = :ownerId
        LIMIT 1""")
    suspend fun getConversationIdByPeerId(peerId: Int, ownerId: Int): Int?

    @Query("""SELECT id FROM conversations
        WHERE conversation_type = 2 AND group_id = :groupId AND owner_id = :ownerId
        LIMIT 1""")
    suspend fun getConversationIdByGroupId(groupId: Int, ownerId: Int): Int?

    @Query("""
        UPDATE conversations SET peer_avatar_url = :avatarStorageKey
        WHERE conversation_type = 0 AND peer_id = :peerId AND owner_id = :ownerId
    """)
    suspend fun forceUpdatePeerAvatar(peerId: Int, ownerId: Int, avatarStorageKey: String)

    /**
     * Returns the number of rows changed. It is 0 when this owner has no such conversation.
     */
    @Query("""UPDATE conversations SET last_msg_id = :lastReadMsgId, unread_count = 0
        WHERE id = :convId AND owner_id = :ownerId""")
    suspend fun clearUnreadThroughMessageId(convId: Int, ownerId: Int, lastReadMsgId: String): Int

    @Query("""UPDATE conversations SET active_mention_anchor_msg_id = :msgId
        WHERE id = :convId AND owner_id = :ownerId""")
    suspend fun markMentionedByNewerMessage(convId: Int, ownerId: Int, msgId: String): Int

    /**
     * Returns 0 when this id is already stored or the conversation is not type 0, so repeats cost
     * no write.
     */
    @Query("""
        UPDATE conversations SET peer_last_read_msg_id = :msgId
        WHERE id = :convId AND owner_id = :ownerId AND conversation_type = 0
          AND (peer_last_read_msg_id IS NULL OR peer_last_read_msg_id != :msgId)
    """)
    suspend fun advancePeerLastReadMsgId(convId: Int, ownerId: Int, msgId: String): Int

    /**
     * Adds unreadIncrement to the stored count instead of replacing it. Passing 0 updates the
     * preview without touching unread.
     */
    @Query("""UPDATE conversations
        SET last_message_text = :preview, last_message_at = :time, last_msg_id = :msgId,
            last_message_sender_id = :senderId, last_message_sender_name = :senderName,
            last_message_type = :msgType,
            unread_count = unread_count + :unreadIncrement
        WHERE id = :convId AND owner_id = :ownerId""")
    suspend fun updateLastMessage(
        convId: Int,
        ownerId: Int,
        preview: String,
        time: Long,
        msgId: String,
        senderId: Int?,
        senderName: String,
        msgType: Int?,
        unreadIncrement: Int
    )

    @Query("""UPDATE conversations
        SET last_message_text = :preview
        WHERE id = :convId AND owner_id = :ownerId""")
    suspend fun updateLastMessagePreview(convId: Int, ownerId: Int, preview: String)

    /**
     * Rewrites the preview only while the recalled message is still the latest one. Returns 0
     * otherwise, and the mention anchor is then left untouched too.
     */
    @Query("""
        UPDATE conversations SET
            last_message_text = :preview,
            active_mention_anchor_msg_id = NULL
        WHERE id = :convId AND owner_id = :ownerId AND last_msg_id = :recalledMsgId
    """)
    suspend fun updateLastMessagePreviewAfterRecall(
        convId: Int,
        ownerId: Int,
        recalledMsgId: String,
        preview: String
    ): Int

    /**
     * A null argument keeps the current column value, so either field can be updated alone.
     */
    @Query("""
        UPDATE conversations SET unread_count = COALESCE(:unreadCount, unread_count),
            has_mention_me = COALESCE(:hasMentionMe, has_mention_me)
        WHERE id = :convId AND owner_id = :ownerId
    """)
    suspend fun updateUnreadMetadata(convId: Int, ownerId: Int, unreadCount: Int?, hasMentionMe: Boolean?)

    /**
     * The <= compares ids as text, so it holds only when text order matches message order. For
     * example, '10' sorts below '9'. Returns 0 when the stored last message is past the anchor.
     */
    @Query("""
        UPDATE conversations SET last_message_text = :preview
        WHERE id = :convId AND owner_id = :ownerId
          AND last_msg_id <= :anchorMsgId
    """)
    suspend fun updateLastMessagePreviewThroughAnchor(
        convId: Int,
        ownerId: Int,
        anchorMsgId: String,
        preview: String
    ): Int

    /**
     * A non-zero count maps to true.
     */
    @Query("SELECT COUNT(*) FROM conversations WHERE id = :convId AND owner_id = :ownerId")
    suspend fun exists(convId: Int, ownerId: Int): Boolean

    @Query("SELECT id FROM conversations WHERE owner_id = :ownerId")
    suspend fun getAllIds(ownerId: Int): List<Int>

    @Query("SELECT DISTINCT owner_id FROM conversations")
    suspend fun getAllOwnerIds(): List<Int>

    @Query("SELECT COUNT(*) FROM conversations WHERE owner_id = :ownerId")
    suspend fun getConversationCount(ownerId: Int): Int

    /**
     * On conflict the whole stored row is replaced by this entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversation(conversation: ConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversations(conversations: List<ConversationEntity>)

    @Query("DELETE FROM conversations WHERE id = :id AND owner_id = :ownerId")
    suspend fun deleteById(id: Int, ownerId: Int)

    @Query("DELETE FROM conversations WHERE peer_id = :peerId AND conversation_type = 0 AND owner_id = :ownerId")
    suspend fun deleteByPeerId(peerId: Int, ownerId: Int)

    @Query("DELETE FROM conversations WHERE owner_id = :ownerId")
    suspend fun deleteAll(ownerId: Int)

    /**
     * Writes the users table, not conversations.
     */
    @Query("UPDATE users SET remark = :remark WHERE id = :peerId AND owner_id = :ownerId")
    suspend fun updateRemark(peerId: Int, ownerId: Int, remark: String?)

    /**
     * Muted conversations are excluded. COALESCE turns an empty SUM into 0 instead of NULL.
     */
    @Query("""
        SELECT COALESCE(SUM(unread_count), 0) FROM conversations
        WHERE is_muted = 0 AND owner_id = :ownerId
    """)
    fun getTotalUnreadCount(ownerId: Int): Flow<Int?>

    @Query("UPDATE conversations SET is_muted = :isMuted WHERE id = :convId AND owner_id = :ownerId")
    suspend fun updateIsMuted(convId: Int, ownerId: Int, isMuted: Boolean)

    /**
     * pinnedAt defaults to null, so unpinning without a time also clears the pin timestamp.
     */
    @Query("UPDATE conversations SET is_pinned = :pinned, pinned_at = :pinnedAt WHERE id = :convId AND owner_id = :ownerId")
    suspend fun updatePinned(convId: Int, ownerId: Int, pinned: Boolean, pinnedAt: Long? = null)

    @Query("UPDATE conversations SET initial_messages_fetched = :fetched WHERE id = :convId AND owner_id = :ownerId")
    suspend fun updateInitialMessagesFetched(convId: Int, ownerId: Int, fetched: Boolean)

    /**
     * The marker only moves forward. The update returns 0 when the new id is not greater, so
     * repeating a clear does nothing. A NULL marker always accepts the first value. Clearing also
     * blanks the preview, mention state and peer read marker.
     */
    @Query("""
        UPDATE conversations
        SET cleared_before_msg_id = :clearedBeforeMsgId,
            last_message_text = '',
            has_mention_me = 0,
            active_mention_anchor_msg_id = NULL,
            peer_last_read_msg_id = NULL
        WHERE id = :convId
          AND owner_id = :ownerId
          AND (cleared_before_msg_id IS NULL OR :clearedBeforeMsgId > cleared_before_msg_id)
    """)
    suspend fun advanceClearedBeforeMsgId(convId: Int, ownerId: Int, clearedBeforeMsgId: String): Int

    /**
     * A NULL marker means nothing is cleared. Otherwise ids at or below the marker count as
     * cleared, compared as text.
     */
    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM conversations
            WHERE id = :convId
              AND owner_id = :ownerId
              AND cleared_before_msg_id IS NOT NULL
              AND :msgId <= cleared_before_msg_id
        )
    """)
    suspend fun isMessageCleared(convId: Int, ownerId: Int, msgId: String): Boolean

    /**
     * Not limited by conversation_type, unlike forceUpdatePeerAvatar.
     */
    @Query("""UPDATE conversations SET peer_name = :name, peer_avatar_url = :avatarStorageKey WHERE peer_id = :peerId AND owner_id = :ownerId""")
    suspend fun updatePeerInfo(peerId: Int, ownerId: Int, name: String, avatarStorageKey: String)

    @Query("""UPDATE conversations SET group_name = :name, group_avatar_url = :avatarStorageKey WHERE group_id = :groupId AND owner_id = :ownerId""")
    suspend fun updateGroupInfo(groupId: Int, ownerId: Int, name: String, avatarStorageKey: String)

    @Query("""
        UPDATE conversations SET group_avatar_url = :avatarStorageKey
        WHERE conversation_type = 2 AND group_id = :groupId AND owner_id = :ownerId
    """)
    suspend fun forceUpdateGroupAvatar(groupId: Int, ownerId: Int, avatarStorageKey: String)

    @Query("UPDATE conversations SET has_mention_me = :hasMention WHERE id = :convId AND owner_id = :ownerId")
    suspend fun updateHasMentionMe(convId: Int, ownerId: Int, hasMention: Boolean)

    @Query("""
        SELECT c.id, c.last_msg_id, c.cleared_before_msg_id, c.unread_count,
               c.has_mention_me
        FROM conversations c
        WHERE c.owner_id = :ownerId
    """)
    suspend fun getUnreadSnapshotPositions(ownerId: Int): List<ConversationUnreadPosition>
}

/*
 * Room data-access methods for a messages table shared by several local accounts: every query and
 * update filters by owner, so one account's rows are never read or changed through another's id. A
 * message first exists under a client id and is later rewritten with the server id, sequence
 * number and timestamp, so many lookups match either msgId or clientMsgId. Status changes are
 * guarded by the current status, and the status constants are joined into the SQL text, so they
 * must stay compile-time constants.
 */
package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.ppim.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Oldest first by seq; Room re-runs the query and emits a new list whenever the messages table
     * changes.
     */
    @Query("SELECT * FROM messages WHERE convId = :convId AND ownerId = :myId ORDER BY seq ASC")
    fun getMessages(convId: Int, myId: Int): Flow<List<MessageEntity>>

    /**
     * Newest first: with limit 20 it returns the rows with the 20 highest seq values, in
     * descending order.
     */
    @Query("SELECT * FROM messages WHERE convId = :convId AND ownerId = :myId ORDER BY seq DESC LIMIT :limit")
    suspend fun getRecentMessages(convId: Int, myId: Int, limit: Int): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM messages WHERE convId = :convId AND ownerId = :myId")
    suspend fun getMessageCount(convId: Int, myId: Int): Int

    @Query("SELECT COUNT(*) FROM messages WHERE ownerId = :ownerId")
    suspend fun getMessageCountForOwner(ownerId: Int): Int

    /**
     * Rough size per row: the character lengths of five text columns plus a fixed 64, so a row
     * with 10, 4, 0, 8 and 0 characters counts 86. COALESCE turns the NULL sum of an owner with no
     * rows into 0.
     */
    @Query("""
        SELECT COALESCE(SUM(
            LENGTH(content) +
            LENGTH(senderName) +
            LENGTH(COALESCE(senderAvatar, '')) +
            LENGTH(msgId) +
            LENGTH(COALESCE(clientMsgId, '')) +
            64
        ), 0)
        FROM messages
        WHERE ownerId = :ownerId
    """)
    suspend fun getContentSizeForOwner(ownerId: Int): Long

    @Query("SELECT * FROM messages WHERE msgId = :id AND ownerId = :ownerId LIMIT 1")
    suspend fun getMessageById(id: String, ownerId: Int): MessageEntity?

    @Query("SELECT msgId FROM messages WHERE msgId IN (:ids) AND ownerId = :ownerId OR clientMsgId IN (:ids) AND ownerId = :ownerId")
    suspend fun findExistingIds(ids: List<String>, ownerId: Int): List<String>

    /**
     * On a key conflict REPLACE deletes the stored row and inserts the new one whole, so columns
     * left unset on the new entity are not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    @Query("UPDATE messages SET status = :status WHERE msgId = :msgId AND ownerId = :ownerId")
    suspend fun updateMessageStatus(msgId: String, status: Int, ownerId: Int)

    /**
     * Only a row still in SENDING changes; a message that has already left that state keeps its
     * status.
     */
    @Query("UPDATE messages SET status = :status WHERE msgId = :msgId AND ownerId = :ownerId AND status = " + com.example.ppim.data.repository.MessageStatus.SENDING)
    suspend fun updateStatusIfSending(msgId: String, status: Int, ownerId: Int)

    /**
     * Also clears failReason, so a resent message carries no error text from the previous attempt.
     */
    @Query("UPDATE messages SET status = " + com.example.ppim.data.repository.MessageStatus.SENDING + ", failReason = '' WHERE msgId = :msgId AND ownerId = :ownerId")
    suspend fun resetStatusToSending(msgId: String, ownerId: Int)

    @Query("UPDATE messages SET failReason = '' WHERE msgId = :msgId AND ownerId = :ownerId")
    suspend fun clearFailReason(msgId: String, ownerId: Int)

    @Query("UPDATE messages SET failReason = :reason WHERE msgId = :msgId AND ownerId = :ownerId AND status = " + com.example.ppim.data.repository.MessageStatus.SENDING)
    suspend fun updateFailReasonIfSending(msgId: String, reason: String, ownerId: Int)

    /**
     * Finds the row by its client id, writes the server id, seq and timestamp, marks it SENT and
     * empties clientMsgId, so later lookups by that client id no longer match it.
     */
    @Query("UPDATE messages SET msgId = :serverId, seq = :seq, timestamp = :timestamp, status = " + com.example.ppim.data.repository.MessageStatus.SENT + ", clientMsgId = '' WHERE clientMsgId = :clientMsgId AND ownerId = :ownerId")
    suspend fun updateMessageIdAndStatus(
        clientMsgId: String,
        serverId: String,
        seq: Long,
        timestamp: Long,
        ownerId: Int,
    )

    /**
     * Like updateMessageIdAndStatus but leaves RECALLED rows alone and returns the number of rows
     * changed; 0 means no row had that client id or it was recalled.
     */
    @Query("UPDATE messages SET msgId = :serverId, seq = :seq, timestamp = :timestamp, status = " + com.example.ppim.data.repository.MessageStatus.SENT + ", clientMsgId = '' WHERE clientMsgId = :clientMsgId AND ownerId = :ownerId AND status != " + com.example.ppim.data.repository.MessageStatus.RECALLED)
    suspend fun healLocalMessageFromServer(
        clientMsgId: String,
        serverId: String,
        seq: Long,
        timestamp: Long,
        ownerId: Int,
    ): Int

    /**
     * Matching either id column finds the row both before and after the server id replaces the
     * client id.
     */
    @Query("UPDATE messages SET content = :content, isRecalled = 1 WHERE (msgId = :messageId OR clientMsgId = :messageId) AND ownerId = :ownerId")
    suspend fun markAsRecalled(messageId: String, content: String, ownerId: Int)

    /**
     * isRecalled = 0 keeps an edit from overwriting the content of a recalled message.
     */
    @Query("UPDATE messages SET content = :content WHERE (msgId = :msgId OR clientMsgId = :msgId) AND ownerId = :ownerId AND isRecalled = 0")
    suspend fun updateMessageContent(msgId: String, ownerId: Int, content: String)

    /**
     * Local-only rows: msgId has the local prefix and no client id links them to a server id.
     */
    @Query("SELECT msgId FROM messages WHERE convId = :convId AND ownerId = :ownerId AND msgId LIKE 'local_%' AND (clientMsgId IS NULL OR clientMsgId = '')")
    suspend fun getLocalOnlyMessageIds(convId: Int, ownerId: Int): List<String>

    /**
     * Marks only other senders' unread messages; with lastReadSeq 10, rows with seq 1 through 10
     * change and seq 11 stays unread.
     */
    @Query("UPDATE messages SET isRead = 1 WHERE convId = :convId AND ownerId = :ownerId AND seq <= :lastReadSeq AND isRead = 0 AND senderId != :ownerId")
    suspend fun markMessagesAsRead(convId: Int, ownerId: Int, lastReadSeq: Long)

    /**
     * The cut-off seq comes from the row matching lastReadMsgId by either id; if none matches, the
     * comparison with NULL is not true and the first branch changes nothing. AND binds tighter
     * than OR, so when the argument is the literal MAX every row of the conversation for this
     * owner is set read, without the unread or sender filters.
     */
    @Query("""
        UPDATE messages 
        SET isRead = 1 
        WHERE convId = :convId AND ownerId = :ownerId AND isRead = 0 AND senderId != :ownerId AND seq <=
        (SELECT seq FROM messages WHERE (msgId = :lastReadMsgId OR clientMsgId = :lastReadMsgId) AND convId = :convId AND ownerId = :ownerId LIMIT 1)
        OR 
        (:lastReadMsgId = 'MAX' AND convId = :convId AND ownerId = :ownerId)
    """)
    suspend fun markMessagesAsReadByMsgId(convId: Int, ownerId: Int, lastReadMsgId: String)

    /**
     * A null avatar keeps the stored one through COALESCE, while the nickname is always
     * overwritten on all of this sender's messages for the owner.
     */
    @Query("UPDATE messages SET senderNickname = :nickname, senderAvatar = COALESCE(:avatarStorage, senderAvatar) WHERE senderId = :senderId AND ownerId = :ownerId")
    suspend fun updateSenderInfo(senderId: Int, ownerId: Int, nickname: String, avatarStorage: String? = null)

    /**
     * Unlike updateSenderInfo, always writes the given avatar.
     */
    @Query("UPDATE messages SET senderAvatar = :avatarStorage WHERE senderId = :senderId AND ownerId = :ownerId")
    suspend fun forceUpdateSenderAvatar(senderId: Int, ownerId: Int, avatarStorage: String)

    /**
     * Only this conversation's rows change.
     */
    @Query("UPDATE messages SET senderCardName = :cardName WHERE senderId = :senderId AND convId = :convId AND ownerId = :ownerId")
    suspend fun updateSenderCardName(senderId: Int, convId: Int, ownerId: Int, cardName: String)

    @Query("SELECT msgId FROM messages WHERE ownerId = :ownerId AND (isRecalled = 1 OR status = 4)")
    suspend fun getRecallReplacementIds(ownerId: Int): List<String>

    /**
     * MAX over no rows gives NULL, hence the nullable result.
     */
    @Query("SELECT MAX(seq) FROM messages WHERE ownerId = :ownerId")
    suspend fun getLastSeq(ownerId: Int): Long?

    @Query("DELETE FROM messages WHERE convId = :convId AND ownerId = :ownerId AND seq <= (SELECT seq FROM messages WHERE (msgId = :clearedBeforeMsgId OR clientMsgId = :clearedBeforeMsgId) AND ownerId = :ownerId LIMIT 1)")
    suspend fun deleteThroughMessageId(convId: Int, ownerId: Int, clearedBeforeMsgId: String)

    /**
     * Returns how many SENDING rows became FAILED.
     */
    @Query("UPDATE messages SET status = " + com.example.ppim.data.repository.MessageStatus.FAILED + " WHERE ownerId = :ownerId AND status = " + com.example.ppim.data.repository.MessageStatus.SENDING)
    suspend fun markAllSendingAsFailed(ownerId: Int): Int

    @Query("SELECT * FROM messages WHERE ownerId = :ownerId AND (content LIKE '%' || :keyword || '%' OR senderName LIKE '%' || :keyword || '%') ORDER BY timestamp DESC")
    suspend fun searchMessages(keyword: String, ownerId: Int): List<MessageEntity>
    
    @Query("SELECT * FROM messages WHERE quotedMsgId = :msgId AND ownerId = :ownerId")
    suspend fun getMessagesByQuotedMsgId(msgId: String, ownerId: Int): List<MessageEntity>

    /**
     * Unlike searchMessages, looks only at content, and DISTINCT lists each conversation once.
     */
    @Query("SELECT DISTINCT convId FROM messages WHERE ownerId = :ownerId AND content LIKE '%' || :keyword || '%'")
    suspend fun getConversationIdsWithKeyword(keyword: String, ownerId: Int): List<Int>
    
    /**
     * Rows whose msgId has the local prefix are kept, so messages the server never acknowledged
     * survive.
     */
    @Query("DELETE FROM messages WHERE ownerId = :ownerId AND msgId NOT LIKE 'local_%'")
    suspend fun deleteServerMessages(ownerId: Int)

    @Query("DELETE FROM messages WHERE msgId = :id AND ownerId = :ownerId")
    suspend fun deleteMessageById(id: String, ownerId: Int)
    
    /**
     * Matches msgId only, not clientMsgId as markAsRecalled does.
     */
    @Query("DELETE FROM messages WHERE msgId IN (:ids) AND ownerId = :ownerId")
    suspend fun deleteMessagesByIds(ids: List<String>, ownerId: Int)

    @Query("DELETE FROM messages WHERE convId = :convId AND ownerId = :ownerId")
    suspend fun deleteAllByConvId(convId: Int, ownerId: Int)

    @Query("DELETE FROM messages WHERE ownerId = :ownerId")
    suspend fun deleteAll(ownerId: Int)
}

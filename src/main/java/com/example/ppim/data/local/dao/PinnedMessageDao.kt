/*
 * Room access to pinned messages, each row naming a conversation, a message id and an owner, with
 * every query filtered by owner. Reads come either as a Flow that re-emits on table changes or as
 * one-shot suspend lists, both newest pin first. Deletes remove one pin from one conversation, a
 * message's pins in every conversation, or all pins of a conversation or owner.
 * replacePinnedMessages swaps a conversation's whole pin set in one transaction, for applying a
 * full list received at once.
 */
package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.ppim.data.local.entity.PinnedMessageEntity
import kotlinx.coroutines.flow.Flow

/**
 * 置顶消息 DAO
 */
@Dao
interface PinnedMessageDao {

    /**
     * 获取指定会话中所有置顶消息（按置顶时间降序）
     */
    @Query("SELECT * FROM pinned_messages WHERE convId = :convId AND ownerId = :ownerId ORDER BY pinnedAt DESC")
    fun getPinnedMessages(convId: Int, ownerId: Int): Flow<List<PinnedMessageEntity>>

    /**
     * 获取指定会话中所有置顶消息（同步，按置顶时间降序）
     */
    @Query("SELECT * FROM pinned_messages WHERE convId = :convId AND ownerId = :ownerId ORDER BY pinnedAt DESC")
    suspend fun getPinnedMessagesSync(convId: Int, ownerId: Int): List<PinnedMessageEntity>

    /**
     * 获取所有会话的置顶消息总数
     */
    @Query("SELECT COUNT(*) FROM pinned_messages WHERE ownerId = :ownerId")
    suspend fun getTotalPinnedCount(ownerId: Int): Int

    /**
     * 获取指定会话的置顶消息数量
     */
    @Query("SELECT COUNT(*) FROM pinned_messages WHERE convId = :convId AND ownerId = :ownerId")
    suspend fun getPinnedCount(convId: Int, ownerId: Int): Int

    /**
     * 插入置顶消息
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(pinnedMessage: PinnedMessageEntity)

    /**
     * 批量插入置顶消息
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(pinnedMessages: List<PinnedMessageEntity>)

    /**
     * 删除置顶消息
     */
    @Query("DELETE FROM pinned_messages WHERE convId = :convId AND messageId = :messageId AND ownerId = :ownerId")
    suspend fun delete(convId: Int, messageId: String, ownerId: Int)

    /**
     * 通过消息 ID 删除置顶
     */
    @Query("DELETE FROM pinned_messages WHERE messageId = :messageId AND ownerId = :ownerId")
    suspend fun deleteByMessageId(messageId: String, ownerId: Int)

    /**
     * 删除会话时的置顶消息
     */
    @Query("DELETE FROM pinned_messages WHERE convId = :convId AND ownerId = :ownerId")
    suspend fun deleteAllByConvId(convId: Int, ownerId: Int)

    /**
     * 删除当前用户的全部置顶消息
     */
    @Query("DELETE FROM pinned_messages WHERE ownerId = :ownerId")
    suspend fun deleteAll(ownerId: Int)

    /**
     * 检查消息是否已置顶
     */
    @Query("SELECT EXISTS(SELECT 1 FROM pinned_messages WHERE convId = :convId AND messageId = :messageId AND ownerId = :ownerId)")
    suspend fun isPinned(convId: Int, messageId: String, ownerId: Int): Boolean

    /**
     * 替换指定会话的全部置顶消息（先清后插）
     */
    @Transaction
    suspend fun replacePinnedMessages(convId: Int, ownerId: Int, pinnedMessages: List<PinnedMessageEntity>) {
        // Deleting first drops pins missing from the new list; REPLACE inserts alone would keep
        // them. The two statements run together inside one transaction.
        deleteAllByConvId(convId, ownerId)
        // An empty list still clears the conversation and leaves it with no pins; only the insert
        // is skipped, since there is nothing to write.
        if (pinnedMessages.isNotEmpty()) {
            // REPLACE also settles clashes inside the list itself: of two entries conflicting on a
            // unique key, the later one remains.
            insertAll(pinnedMessages)
        }
    }
}

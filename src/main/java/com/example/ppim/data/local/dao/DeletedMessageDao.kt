package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.ppim.data.local.entity.DeletedMessageEntity

/**
 * 已删除/撤回消息 ID 的本地记录 DAO
 */
@Dao
interface DeletedMessageDao {

    /**
     * COUNT(*) > 0 yields 1 or 0, read as true when any record exists for this owner.
     */
    @Query("SELECT COUNT(*) > 0 FROM deleted_messages WHERE message_id = :messageId AND owner_id = :ownerId")
    suspend fun isMessageDeleted(messageId: String, ownerId: Int): Boolean

    @Query("SELECT message_id FROM deleted_messages WHERE owner_id = :ownerId")
    suspend fun getAllDeletedMessageIds(ownerId: Int): List<String>

    /**
     * A conflicting row is replaced instead of raising an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDeletedMessage(deletedMessage: DeletedMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDeletedMessages(deletedMessages: List<DeletedMessageEntity>)

    @Query("DELETE FROM deleted_messages WHERE owner_id = :ownerId")
    suspend fun deleteAll(ownerId: Int)

    /**
     * Strict less-than, so records stamped exactly at beforeTimestamp are kept.
     */
    @Query("DELETE FROM deleted_messages WHERE deleted_at < :beforeTimestamp AND owner_id = :ownerId")
    suspend fun cleanupOldRecords(beforeTimestamp: Long, ownerId: Int)
}

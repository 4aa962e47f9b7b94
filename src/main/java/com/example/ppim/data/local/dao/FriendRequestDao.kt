package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.example.ppim.data.local.entity.FriendRequestEntity
import kotlinx.coroutines.flow.Flow

/** 好友请求本地持久化 */
@Dao
interface FriendRequestDao {

    /**
     * Status 0 rows sort first, then each group by most recent update.
     */
    @Query("""
        SELECT * FROM friend_requests WHERE owner_id = :ownerId
        ORDER BY CASE status WHEN 0 THEN 0 ELSE 1 END, updated_at DESC
    """)
    fun getAllRequests(ownerId: Int): Flow<List<FriendRequestEntity>>

    @Query("""DELETE FROM friend_requests WHERE id = :requestId AND owner_id = :ownerId""")
    suspend fun deleteById(requestId: Int, ownerId: Int)

    @Query("""DELETE FROM friend_requests WHERE owner_id = :ownerId""")
    suspend fun deleteAll(ownerId: Int)

    /**
     * Inserts, or updates the existing row with the same key in place.
     */
    @Upsert
    suspend fun upsert(request: FriendRequestEntity)

    @Upsert
    suspend fun upsertAll(requests: List<FriendRequestEntity>)

    /**
     * One transaction, so observers never see the table emptied between delete and insert. An
     * empty list leaves no requests for this owner.
     */
    @Transaction
    suspend fun replaceAll(ownerId: Int, requests: List<FriendRequestEntity>) {
        deleteAll(ownerId)
        upsertAll(requests)
    }

    @Query("""SELECT * FROM friend_requests WHERE id = :requestId and owner_id = :ownerId LIMIT 1""")
    suspend fun getById(requestId: Int, ownerId: Int): FriendRequestEntity?

    @Query("""UPDATE friend_requests SET status = :status, updated_at = :updatedAt WHERE id = :requestId AND owner_id = :ownerId""")
    suspend fun updateStatus(requestId: Int, ownerId: Int, status: Int, updatedAt: Long)

    /** 我发出的申请（本人为申请方） */
    @Query(
        """
        SELECT * FROM friend_requests WHERE owner_id = :ownerId AND from_user_id = :myId
        """
    )
    fun getSentRequests(ownerId: Int, myId: Int): Flow<List<FriendRequestEntity>>

    /** 收到的申请（本人为被申请方） */
    @Query(
        """
        SELECT * FROM friend_requests WHERE owner_id = :ownerId AND to_user_id = :myId
        """
    )
    fun getReceivedRequests(ownerId: Int, myId: Int): Flow<List<FriendRequestEntity>>

    /** 收到的待处理申请数量 */
    @Query(
        """
        SELECT COUNT(*) FROM friend_requests
        WHERE owner_id = :ownerId AND to_user_id = :myId AND status = 0
        """
    )
    /**
     * Counts only status 0 rows addressed to myId, re-emitted whenever the table changes.
     */
    fun getUnhandledCount(ownerId: Int, myId: Int): Flow<Int>
}

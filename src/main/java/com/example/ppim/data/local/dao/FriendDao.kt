package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.ppim.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendDao {

    /**
     * Blocked users live in the same table and are filtered out here.
     */
    @Query("SELECT * FROM users WHERE is_blocked = 0 AND owner_id = :ownerId ORDER BY nickname")
    fun getAllFriends(ownerId: Int): Flow<List<FriendEntity>>

    @Query("SELECT * FROM users WHERE id = :friendId AND owner_id = :ownerId LIMIT 1")
    suspend fun getFriend(friendId: Int, ownerId: Int): FriendEntity?

    @Query("SELECT * FROM users WHERE id = :friendId AND owner_id = :ownerId LIMIT 1")
    fun observeFriend(friendId: Int, ownerId: Int): Flow<FriendEntity?>

    @Query("SELECT * FROM users WHERE is_blocked = 1 AND owner_id = :ownerId ORDER BY nickname")
    fun getBlockedUsers(ownerId: Int): Flow<List<FriendEntity>>

    @Query("UPDATE users SET is_blocked = :blocked WHERE id = :friendId AND owner_id = :ownerId")
    suspend fun updateBlocked(friendId: Int, blocked: Boolean, ownerId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriend(friend: FriendEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriends(friends: List<FriendEntity>)

    @Query("DELETE FROM users WHERE id = :friendId AND owner_id = :ownerId")
    suspend fun deleteFriend(friendId: Int, ownerId: Int)

    @Query("DELETE FROM users WHERE owner_id = :ownerId")
    suspend fun deleteAll(ownerId: Int)

    /**
     * Same filter as getAllFriends but without ordering.
     */
    @Query("SELECT * FROM users WHERE is_blocked = 0 AND owner_id = :ownerId")
    suspend fun getAllFriendsOnce(ownerId: Int): List<FriendEntity>

    @Query("UPDATE users SET remark = :remark WHERE id = :friendId AND owner_id = :ownerId")
    suspend fun updateRemark(friendId: Int, remark: String?, ownerId: Int)

    @Query("UPDATE users SET is_deactivated = :isDeactivated WHERE id = :friendId AND owner_id = :ownerId")
    suspend fun updateDeactivated(friendId: Int, ownerId: Int, isDeactivated: Boolean)

    @Query("UPDATE users SET is_blocked = 0 WHERE id = :friendId AND owner_id = :ownerId")
    suspend fun restoreUnblockedFriend(friendId: Int, ownerId: Int)

    /**
     * Nickname is always overwritten. Each other field keeps its stored value when passed null.
     */
    @Query("""
        UPDATE users
        SET nickname = :nickname,
            avatar_url = COALESCE(:avatarStorageKey, avatar_url),
            username = COALESCE(:username, username),
            sex = COALESCE(:sex, sex),
            description = COALESCE(:description, description)
        WHERE id = :friendId AND owner_id = :ownerId
    """)
    suspend fun updateProfile(
        friendId: Int,
        ownerId: Int,
        nickname: String,
        avatarStorageKey: String? = null,
        username: String? = null,
        sex: Int? = null,
        description: String? = null
    )

    /**
     * Delete and insert run in one transaction, so a failed insert rolls back the delete. Blocked
     * users share this table and are removed as well. An empty list leaves the owner with no rows.
     */
    @Transaction
    suspend fun replaceRelationshipSnapshot(ownerId: Int, friends: List<FriendEntity>) {
        deleteAll(ownerId)
        if (friends.isNotEmpty()) {
            insertFriends(friends)
        }
    }

    /**
     * Skips rows whose value already matches, so an unchanged avatar writes nothing.
     */
    @Query("""
        UPDATE users SET avatar_url = :avatarStorageKey
        WHERE id = :friendId AND owner_id = :ownerId AND avatar_url != :avatarStorageKey
    """)
    suspend fun forceUpdateAvatar(friendId: Int, ownerId: Int, avatarStorageKey: String)

    @Query("""
        UPDATE users SET description = :description
        WHERE id = :friendId AND owner_id = :ownerId AND description != :description
    """)
    suspend fun forceUpdateDescription(friendId: Int, ownerId: Int, description: String)

    /**
     * A null lastSeen keeps the stored last_seen.
     */
    @Query("""
        UPDATE users
        SET is_online = :online,
            last_seen = COALESCE(:lastSeen, last_seen)
        WHERE id = :friendId AND owner_id = :ownerId
    """)
    suspend fun updateOnlineStatus(friendId: Int, ownerId: Int, online: Boolean, lastSeen: String? = null)

    /**
     * Touches only rows currently online and stamps last_seen with the current UTC time as
     * YYYY-MM-DDTHH:MM:SSZ.
     */
    @Query("""
        UPDATE users
        SET is_online = 0,
            last_seen = strftime('%Y-%m-%dT%H:%M:%SZ', 'now')
        WHERE owner_id = :ownerId AND is_online = 1
    """)
    suspend fun setAllOffline(ownerId: Int)
}

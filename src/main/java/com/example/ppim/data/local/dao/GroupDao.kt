/*
 * Room data access for a local cache of groups and their members, where every query and write is
 * filtered by ownerId so each account's rows stay separate in shared tables. Reads come back
 * either as Flows that re-emit when the tables change or as one-shot suspend lookups. Writes are
 * single-row inserts, column updates and deletes. A full refresh goes through
 * replaceGroupSnapshot, which swaps the owner's groups and then drops members left without a
 * group.
 */
package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.GroupMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    // ───────── 群组 ─────────

    @Query("SELECT * FROM groups WHERE ownerId = :ownerId ORDER BY isTop DESC, id DESC")
    fun getAllGroups(ownerId: Int): Flow<List<GroupEntity>>

    /**
     * Returns null unless a row matches both the id and the owner, so a group cached under another
     * account is not visible here.
     */
    @Query("SELECT * FROM groups WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun getGroup(groupId: Int, ownerId: Int): GroupEntity?

    @Query("SELECT * FROM groups WHERE id = :groupId AND ownerId = :ownerId")
    fun observeGroup(groupId: Int, ownerId: Int): Flow<GroupEntity?>

    /**
     * With REPLACE, a row that clashes on a unique key is removed and the new one inserted, so
     * every column is overwritten rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroups(groups: List<GroupEntity>)

    @Query("UPDATE groups SET memberCount = :count WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun updateMemberCount(groupId: Int, ownerId: Int, count: Int)

    @Query("UPDATE groups SET myRole = :role WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun updateMyRole(groupId: Int, ownerId: Int, role: Int)

    /**
     * Room binds the Boolean as 1 or 0. Turning the ban on also sets isMuted to 1 when myRole is
     * below 2: myRole 1 gives isMuted 1, while myRole 2 keeps its value. Turning it off changes
     * only forbiddenSpeech and never clears isMuted.
     */
    @Query("""
        UPDATE groups
        SET forbiddenSpeech = :enabled,
            isMuted = CASE WHEN :enabled = 1 AND myRole < 2 THEN 1 ELSE isMuted END
        WHERE id = :groupId AND ownerId = :ownerId
    """)
    suspend fun updateForbiddenSpeech(groupId: Int, ownerId: Int, enabled: Boolean)

    @Query("UPDATE groups SET name = :name, description = :description WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun updateGroupProfile(groupId: Int, ownerId: Int, name: String, description: String)

    /**
     * Unlike updateGroupProfile, this also writes avatarStorageKey, and a null description or key
     * is stored as given rather than skipped.
     */
    @Query("UPDATE groups SET name = :name, description = :description, avatarStorageKey = :avatarStorageKey WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun updateGroupSettings(groupId: Int, ownerId: Int, name: String, description: String?, avatarStorageKey: String?)

    @Query("UPDATE groups SET avatarStorageKey = :avatarStorageKey WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun forceUpdateGroupAvatar(groupId: Int, ownerId: Int, avatarStorageKey: String)

    @Query("DELETE FROM groups WHERE id = :groupId AND ownerId = :ownerId")
    suspend fun deleteGroup(groupId: Int, ownerId: Int)

    @Query("DELETE FROM groups WHERE ownerId = :ownerId")
    suspend fun deleteAllGroups(ownerId: Int)

    /**
     * The three steps below commit together in one transaction.
     */
    @Transaction
    suspend fun replaceGroupSnapshot(ownerId: Int, groups: List<GroupEntity>) {
        deleteAllGroups(ownerId)
        if (groups.isNotEmpty()) insertGroups(groups)
        // Members are pruned only after the new groups are inserted, so members of groups that
        // survive the refresh keep their rows. An empty list leaves the owner with no groups and,
        // through this prune, no members.
        deleteMembersWithoutGroup(ownerId)
    }

    // ───────── 群成员 ─────────

    @Query("SELECT * FROM group_members WHERE groupId = :groupId AND ownerId = :ownerId ORDER BY CASE role WHEN 3 THEN 0 WHEN 2 THEN 1 ELSE 2 END, id ASC")
    fun getGroupMembers(groupId: Int, ownerId: Int): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM group_members WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId")
    suspend fun getMember(groupId: Int, userId: Int, ownerId: Int): GroupMemberEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMember(member: GroupMemberEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(members: List<GroupMemberEntity>)

    @Query("""
        UPDATE group_members
        SET isDeactivated = :isDeactivated
        WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId
    """)
    suspend fun updateMemberDeactivated(groupId: Int, userId: Int, ownerId: Int, isDeactivated: Boolean)

    /**
     * The parameter order differs here: role comes before ownerId, unlike the neighbouring member
     * updates.
     */
    @Query("UPDATE group_members SET role = :role WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId")
    suspend fun updateMemberRole(groupId: Int, userId: Int, role: Int, ownerId: Int)

    /**
     * Writes all three profile columns together; forceUpdateCardName or forceUpdateMemberAvatar
     * change one column without touching the others.
     */
    @Query("UPDATE group_members SET nickname = :nickname, cardName = :cardName, avatarStorageKey = :avatarStorageKey WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId")
    suspend fun updateMemberProfile(groupId: Int, userId: Int, ownerId: Int, nickname: String, cardName: String, avatarStorageKey: String)

    @Query("UPDATE group_members SET cardName = :cardName WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId")
    suspend fun forceUpdateCardName(groupId: Int, userId: Int, ownerId: Int, cardName: String)

    @Query("UPDATE group_members SET avatarStorageKey = :avatarStorageKey WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId")
    suspend fun forceUpdateMemberAvatar(groupId: Int, userId: Int, ownerId: Int, avatarStorageKey: String)

    @Query("DELETE FROM group_members WHERE groupId = :groupId AND userId = :userId AND ownerId = :ownerId")
    suspend fun deleteMember(groupId: Int, userId: Int, ownerId: Int)

    @Query("DELETE FROM group_members WHERE ownerId = :ownerId")
    suspend fun deleteAllMembers(ownerId: Int)

    /**
     * The subquery is limited to the same owner, so a group id cached only under another account
     * does not keep these members from deletion.
     */
    @Query("DELETE FROM group_members WHERE ownerId = :ownerId AND groupId NOT IN (SELECT id FROM groups WHERE ownerId = :ownerId)")
    suspend fun deleteMembersWithoutGroup(ownerId: Int)
}

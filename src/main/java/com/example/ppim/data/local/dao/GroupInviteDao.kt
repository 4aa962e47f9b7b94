/*
 * Caches group invitations and join requests per owner. Status 0 marks a record still pending, and
 * isIncoming splits received records from sent ones. The Flow queries feed lists and an unhandled
 * count that re-emit on change. Writes come in three shapes: a blunt replaceAll, the
 * compare-before-write merge in mergeHttpSnapshot, and the conditional updateIncomingIfStatus.
 * mergeHttpSnapshot treats unchangedSince as the rows it last saw and writes a row only while the
 * stored row still equals that copy.
 */
package com.example.ppim.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.ppim.data.local.entity.GroupInviteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupInviteDao {

    // ───────── 记录 ─────────

    /** 待处理的入群邀请，按 id 降序。 */
    @Query("SELECT * FROM group_invites WHERE ownerId = :ownerId AND status = 0 AND isIncoming = 1 ORDER BY id DESC")
    fun getIncomingInvites(ownerId: Int): Flow<List<GroupInviteEntity>>

    /** 待处理的入群申请，按 id 降序。 */
    @Query("SELECT * FROM group_invites WHERE ownerId = :ownerId AND status = 0 AND isIncoming = 0 ORDER BY id DESC")
    fun getOutgoingInvites(ownerId: Int): Flow<List<GroupInviteEntity>>

    /** 全部本地缓存记录。 */
    @Query("SELECT * FROM group_invites WHERE ownerId = :ownerId ORDER BY (status = 0) DESC, id DESC")
    fun getAllInvites(ownerId: Int): Flow<List<GroupInviteEntity>>

    @Query("SELECT * FROM group_invites WHERE ownerId = :ownerId ORDER BY id DESC")
    suspend fun getAllOnce(ownerId: Int): List<GroupInviteEntity>

    @Query("SELECT * FROM group_invites WHERE id = :inviteId AND ownerId = :ownerId LIMIT 1")
    suspend fun getById(inviteId: Int, ownerId: Int): GroupInviteEntity?

    /** 未处理入群邀请 + 申请的数量。 */
    @Query("SELECT COUNT(*) FROM group_invites WHERE ownerId = :ownerId AND status = 0")
    fun getUnhandledCount(ownerId: Int): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(invite: GroupInviteEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(invites: List<GroupInviteEntity>)

    /** 以提供的集合覆写缓存（对方撤回 / 他人处理掉的邀请随之消失）。 */
    @Transaction
    suspend fun replaceAll(ownerId: Int, invites: List<GroupInviteEntity>) {
        // Both steps run in one transaction; an empty list simply clears the owner's records.
        deleteAll(ownerId)
        upsertAll(invites)
    }

    /**
     * 用最新一次 HTTP 拉取的结果合并覆写本地表：
     * replace = true（拉到全量）：处理 [unchangedSince] 中本次未返回的本地记录；
     * 收件记录 id 低于 [receivedCoveredFrom]、或本人发出且 id 低于 [sentCoveredFrom] 的保留并修正收发归属，其余删除。
     * 随后以 [invites] 覆写；本地已标为收件的记录，除非本次全量已覆盖其 id，否则保留收件归属。
     *
     * 并发安全：本地记录已不同于 [unchangedSince] 中的基线时（即期间有新事件已写入），
     * 整条跳过，既不删除也不覆写，以免把更新的状态降级。
     */
    @Transaction
    suspend fun mergeHttpSnapshot(
        ownerId: Int,
        invites: List<GroupInviteEntity>,
        unchangedSince: List<GroupInviteEntity>,
        replace: Boolean,
        receivedCoveredFrom: Int = 0,
        sentCoveredFrom: Int = 0
    ) {
        // Baseline lookup by id; ids absent from unchangedSince map to null.
        val baseline = unchangedSince.associateBy { it.id }
        if (replace) {
            val replaceReturnedIds = invites.mapTo(HashSet()) { it.id }
            for (local in unchangedSince) {
                if (local.id in replaceReturnedIds) continue
                // A row that was changed since the baseline is skipped, and so is a deleted row,
                // because it reads as null and so also differs.
                if (getById(local.id, ownerId) != local) continue
                // Take receivedCoveredFrom 50: an incoming row with id 40 is kept, while one with
                // id 60 is deleted unless keepSent saves it.
                val keepIncoming = local.isIncoming && local.id < receivedCoveredFrom
                val keepSent = local.fromUserId == ownerId && local.id < sentCoveredFrom
                if (keepIncoming || keepSent) {
                    // 未超过分页水位：修正收发归属。
                    if (local.isIncoming != keepIncoming) {
                        // Since keepIncoming requires isIncoming, this write happens only for an
                        // incoming row kept solely through keepSent, which is flipped to not
                        // incoming.
                        upsert(local.copy(isIncoming = keepIncoming))
                    }
                } else {
                    deleteById(local.id, ownerId)
                }
            }
        }
        for (remote in invites) {
            val local = getById(remote.id, ownerId)
            // For an id missing from unchangedSince the baseline is null, so the remote row is
            // written only if no local row exists yet.
            if (local != baseline[remote.id]) continue
            // 仅当本次全量覆盖到该 id 时，才以接口返回的收件归属为准；否则保留本地的收件标记。
            val replaceReturnedId = replace && remote.id >= receivedCoveredFrom
            val preserveIncoming = local != null && local.isIncoming && !replaceReturnedId
            upsert(remote.copy(isIncoming = remote.isIncoming || preserveIncoming))
        }
    }

    @Query("DELETE FROM group_invites WHERE ownerId = :ownerId")
    suspend fun deleteAll(ownerId: Int)

    @Query("DELETE FROM group_invites WHERE id = :inviteId AND ownerId = :ownerId")
    suspend fun deleteById(inviteId: Int, ownerId: Int)

    /** 仅当本地状态仍为 [expectedStatus] 时修正收发归属：实时事件已落库的处理结果不被覆盖降级。 */
    @Query("UPDATE group_invites SET isIncoming = :incoming WHERE id = :id AND ownerId = :ownerId AND status = :expectedStatus AND isIncoming <> :incoming")
    suspend fun updateIncomingIfStatus(id: Int, ownerId: Int, expectedStatus: Int, incoming: Boolean)
}

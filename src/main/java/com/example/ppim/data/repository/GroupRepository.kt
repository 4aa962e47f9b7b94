/*
 * Runs group reads, syncs and management actions for the signed-in account, mostly as cold flows
 * that emit Loading and then Success or Error. The API service and DAO are looked up again on each
 * access. Syncs capture an account epoch or auth session first, do their database work through a
 * snapshot bound to that epoch, and check the owner again after every network await. If the owner
 * changed, they throw CancellationException, which every catch in this file rethrows. Several
 * actions hand the work to same-named overloads that take this repository. openGroupIntent and
 * closeGroupIntent let only one management action run per group.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.local.entity.allowsAction
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.dao.GroupDao
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.GroupInviteCreateResponse
import com.example.ppim.data.remote.dto.GroupInviteListResponse
import com.example.ppim.data.remote.dto.GroupMembersResponse
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.data.remote.dto.GroupNoticeListResponse
import com.example.ppim.data.remote.dto.receivedCoveredFrom
import com.example.ppim.data.remote.dto.sentCoveredFrom
import com.example.ppim.data.remote.dto.toEntities
import com.example.ppim.data.remote.dto.toEntity
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * Checks allowsAction before any request. Admin reviews go to a separate endpoint whose body uses
 * the key approve. Every other role sends agree.
 */
suspend fun submitGroupInviteAction(
    api: ApiService,
    invite: GroupInviteEntity,
    agree: Boolean,
    authSession: AuthSessionSnapshot? = null
): ApiResponse<Unit> = if (invite.allowsAction(agree)) {
    // Only the exact string admin picks the admin endpoint. Any other operateAs value, including
    // null, goes to handleGroupInvite.
    if (invite.operateAs == "admin") {
        api.handleGroupInviteAsAdmin(mapOf("request_id" to invite.id, "approve" to agree), authSession)
    } else {
        api.handleGroupInvite(mapOf("request_id" to invite.id, "agree" to agree), authSession)
    }
} else {
    // Thrown before anything is sent. handleGroupInvite runs the same allowsAction check first, so
    // there this only fires if the check gives a different answer the second time.
    throw IllegalArgumentException("Group request action not allowed")
}

/**
 * 群组仓库
 */
@Singleton
class GroupRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val databaseProvider: DatabaseProvider,
    internal val accountManager: AccountManager
) {
    /**
     * Looked up from the factory on every read rather than cached, so each call uses whatever
     * service the factory returns at that moment.
     */
    internal val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()
    /**
     * Looked up from the provider on every read, like api.
     */
    internal val groupDao: GroupDao
        get() = databaseProvider.groupDao()
    /**
     * Fails when there is no session, or when the session's user and epoch no longer match the
     * current account. It throws a CancellationException so that the catch blocks rethrow it
     * instead of emitting an Error.
     */
    private fun ensureGroupReadOwner(session: AuthSessionSnapshot?) {
        if (session == null || !accountManager.isCurrentAccountEpoch(session.userId, session.epoch)) {
            throw CancellationException("Group read account changed")
        }
    }

    /**
     * 获取群聊列表 (从数据库)
     */
    val groupList: Flow<List<GroupEntity>> get() {
        // The user id is read once, when groupList is read. The returned flow stays bound to
        // that user, and without a user it completes without emitting anything.
        val userId = accountManager.getUserId()
        return if (userId != null) {
            groupDao.getAllGroups(userId)
        } else {
            emptyFlow()
        }
    }

    /**
     * 从网络同步群组列表
     */
    suspend fun fetchGroupList(): Resource<List<GroupDto>> {
        return try {
            // A null epoch means nobody is signed in. That case is reported as an Error rather
            // than a cancellation.
            val epoch = accountManager.getAccountEpochSnapshot() ?: return Resource.Error("用户未登录")
            // A database opened for this epoch. Writes land in that owner's data even if the
            // active account switches later, and null means the owner already changed.
            val snapshotDatabase = databaseProvider.databaseSnapshotForActiveOwner(epoch)
                ?: throw CancellationException("Group list account changed before query")
            L.d("GROUP: Fetching group list...")
            val response = api.getGroupList()
            // Checked after the network await, so a list fetched for a user who has since signed
            // out is never stored.
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group list account changed after query")
            }
            if (response.code == 0 && response.data != null) {
                // Each row is tagged with the epoch's user id, not with whoever is current when
                // the write happens.
                val entities = response.data.map { it.toEntity(epoch.userId) }
                snapshotDatabase.groupDao().insertGroups(entities)
                L.d("GROUP: Fetched ${response.data.size} groups")
                Resource.Success(response.data, response.msg)
            } else {
                L.e("GROUP: Fetch failed: ${response.msg}")
                Resource.Error(response.msg!!)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so account-change and coroutine cancellation reach the caller instead of
            // being turned into a Resource error.
            throw cancelled
        } catch (e: Exception) {
            L.e("GROUP: Fetch exception", e)
            e.toResourceError()
        }
    }

    /**
     * The default session is taken when getGroupInfo is called, not when the flow is collected. A
     * flow collected later still checks ownership against the account as it was at the call.
     */
    fun getGroupInfo(
        groupId: Int,
        authSession: AuthSessionSnapshot? = accountManager.getAuthSessionSnapshot()
    ): Flow<Resource<GroupDto>> = flow {
        try {
            // Runs before Loading is emitted, so a stale session ends the flow with no emissions
            // at all.
            ensureGroupReadOwner(authSession)
            emit(Resource.Loading())
            L.d("GROUP: Fetching group info: $groupId")
            val response = api.getGroupInfo(groupId, authSession)
            // Checked again after the request, so a response for an account that switched
            // meanwhile is dropped.
            ensureGroupReadOwner(authSession)
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Group info fetched")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("GROUP: Fetch info failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            L.e("GROUP: Fetch info exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 创建群聊
     */
    fun createGroup(
        name: String,
        description: String? = null,
        memberIds: List<Int>? = null
    ): Flow<Resource<GroupDto>> = createGroupFlow(name, description, memberIds)

    /**
     * Pages with an opaque cursor (null for the first page) and an optional keyword, up to limit
     * items per page. It uses the same before-and-after owner checks as getGroupInfo.
     */
    fun getGroupMembers(
        groupId: Int,
        limit: Int = 50,
        cursor: String? = null,
        keyword: String? = null,
        authSession: AuthSessionSnapshot? = accountManager.getAuthSessionSnapshot()
    ): Flow<Resource<GroupMembersResponse>> = flow {
        try {
            ensureGroupReadOwner(authSession)
            emit(Resource.Loading())
            L.d("GROUP: Fetching members for group $groupId")
            val response = api.getGroupMembers(groupId, limit, cursor, keyword, authSession)
            ensureGroupReadOwner(authSession)
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Fetched ${response.data.items.size} members")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("GROUP: Fetch members failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            L.e("GROUP: Fetch members exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 切换禁言
     */
    fun toggleForbiddenSpeech(groupId: Int, enabled: Boolean): Flow<Resource<Unit>> = flow {
        // Calls the three-argument overload, not this method.
        toggleForbiddenSpeech(groupId, enabled, this@GroupRepository)
    }

    /**
     * 修改群设置
     */
    fun updateGroupSettings(groupId: Int, settings: Map<String, Any>): Flow<Resource<Unit>> = flow {
        // updateGroupSettingsFlow emits Loading and the result straight into this flow's
        // collector.
        updateGroupSettingsFlow(this@GroupRepository, settings, groupId)
    }

    /** 群设置页的修改入口，同 [updateGroupSettings]。 */
    fun updateSettings(groupId: Int, settings: Map<String, Any>): Flow<Resource<Unit>> =
        updateGroupSettings(groupId, settings)

    /**
     * 群管理操作的本地互斥：同一个群同时只允许一个管理操作。成功时给出令牌，
     * 操作结束（成功或失败）后用同一令牌 [closeGroupIntent] 释放；已有操作进行中时为 Error。
     */
    fun openGroupIntent(groupId: Int): Flow<Resource<String>> = flow {
        // Each collection makes a fresh token, so collecting the same flow twice counts as two
        // separate attempts.
        val token = UUID.randomUUID().toString()
        // putIfAbsent is atomic. If two callers open group 7 at once, exactly one stores its token
        // and gets Success, and the other gets Error until the first closes.
        if (groupIntents.putIfAbsent(groupId, token) == null) {
            emit(Resource.Success(token))
        } else {
            emit(Resource.Error("该群有操作正在进行，请稍后再试"))
        }
    }

    /** Releases the group only if [intentToken] is the one that holds it. */
    fun closeGroupIntent(groupId: Int, intentToken: String) {
        // The two-argument remove deletes the entry only while it still maps to this token. A late
        // close with an old token cannot release a newer holder.
        groupIntents.remove(groupId, intentToken)
    }

    /**
     * Held only in memory for this singleton, keyed by group id. If closeGroupIntent is never
     * called for a token, that group stays blocked for the rest of the process.
     */
    private val groupIntents = ConcurrentHashMap<Int, String>()

    /**
     * 踢人
     */
    fun kickMember(groupId: Int, userId: Int): Flow<Resource<Unit>> = flow {
        kickMember(this@GroupRepository, groupId, userId)
    }

    /**
     * Same as kickMember, under another name.
     */
    fun kickGroupMember(groupId: Int, userId: Int): Flow<Resource<Unit>> = kickMember(groupId, userId)

    /**
     * 修改身份
     */
    fun setMemberRole(groupId: Int, userId: Int, role: Int): Flow<Resource<Unit>> = flow {
        // Calls the four-argument overload, not this method.
        setMemberRole(groupId, userId, role, this@GroupRepository)
    }

    /**
     * 转让群主
     */
    fun transferOwner(groupId: Int, newOwnerId: Int): Flow<Resource<Unit>> = transferGroupOwner(groupId, newOwnerId)

    /**
     * 解散群聊
     */
    fun disbandGroup(groupId: Int): Flow<Resource<Unit>> = disbandGroupFlow(groupId)
    
    /**
     * 邀请用户加入群聊
     */
    fun inviteToGroup(groupId: Int, userIds: List<Int>, message: String? = null): Flow<Resource<GroupInviteCreateResponse>> = flow {
        // Calls the overload that takes the repository first, not this method.
        inviteToGroup(this@GroupRepository, groupId, userIds, message)
    }
    
    /**
     * 获取群通知列表 (从服务器拉取并存入本地)
     */
    fun getGroupInviteList(
        status: Int? = null,
        direction: String = "both"
    ): Flow<Resource<GroupInviteListResponse>> = flow {
        try {
            emit(Resource.Loading())
            val epoch = accountManager.getAccountEpochSnapshot()
                ?: return@flow emit(Resource.Error("用户未登录"))
            val snapshotDatabase = databaseProvider.databaseSnapshotForActiveOwner(epoch)
                ?: throw CancellationException("Group request account changed before query")
            val authSession = accountManager.getAuthSessionSnapshot()
            // The request goes out only with a session that belongs to the same user and epoch as
            // the database snapshot.
            if (authSession == null || authSession.userId != epoch.userId || authSession.epoch != epoch.epoch) {
                throw CancellationException("Group request auth owner changed")
            }
            // The cached rows are read before the request and passed to the merge as
            // unchangedSince.
            val local = snapshotDatabase.groupInviteDao().getAllOnce(epoch.userId)
            val response = api.getGroupInviteList(
                status = status,
                direction = direction,
                authSession = authSession
            )
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group request account changed after query")
            }
            if (response.code == 0 && response.data != null) {
                val entities = response.data.toEntities(epoch.userId)
                // Replace is used only for an unfiltered query. With status 0, or direction other
                // than both, the merge runs with replace false.
                val fullReceivedSync = status == null && direction == "both"
                // Uses the received and sent coverage values that the response reports, along with
                // the rows.
                snapshotDatabase.groupInviteDao().mergeHttpSnapshot(
                    ownerId = epoch.userId,
                    invites = entities,
                    unchangedSince = local,
                    replace = fullReceivedSync,
                    receivedCoveredFrom = response.data.receivedCoveredFrom(),
                    sentCoveredFrom = response.data.sentCoveredFrom()
                )
                L.i("GROUP_REQUEST: source=http owner=${epoch.userId} saved=${entities.size} direction=$direction")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("GROUP: Fetch invite list failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            L.e("GROUP: Fetch invite list exception", e)
            emit(e.toResourceError())
        }
    }
    
    /**
     * 辅助函数：解析 ISO 8601 日期字符串为时间戳 (毫秒)
     */
    private fun parseDate(isoTime: String): Long {
        // On any parse failure this returns the current time instead of throwing.
        return try {
            // Turns a trailing Z into an offset that the pattern's Z letter accepts, and then
            // removes fractional seconds. For example, 12:30:45.678Z becomes 12:30:45+0000.
            var timeStr = isoTime.replace("Z", "+0000")
            timeStr = timeStr.replace(Regex("\\.\\d+"), "")
            // A new formatter on each call, because SimpleDateFormat keeps mutable state and must
            // not be shared between threads.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            sdf.parse(timeStr)?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * 处理入群邀请或申请审核
     */
    fun handleGroupInvite(requestId: Int, agree: Boolean): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            val epoch = accountManager.getAccountEpochSnapshot()
                ?: return@flow emit(Resource.Error("用户未登录"))
            val snapshotDatabase = databaseProvider.databaseSnapshotForActiveOwner(epoch)
                ?: throw CancellationException("Group request account changed before handling")
            // Eligibility is decided from the locally cached row, so a request missing from this
            // owner's cache cannot be acted on.
            val socialRequest = snapshotDatabase.groupInviteDao().getById(requestId, epoch.userId)
            // Reports an Error without calling the server when the row is missing or the action is
            // not allowed for it.
            if (socialRequest == null || !socialRequest.allowsAction(agree)) {
                emit(Resource.Error("当前申请或邀请不可操作，请刷新后重试"))
                return@flow
            }
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group request account changed before submit")
            }
            L.i("GROUP_REQUEST: action_submit owner=${epoch.userId} id=$requestId role=${socialRequest.operateAs} agree=$agree")
            val authSession = accountManager.getAuthSessionSnapshot()
            // Unlike the reads above, the session is fetched here and must match the epoch that
            // the database snapshot was opened for.
            if (authSession == null || authSession.userId != epoch.userId || authSession.epoch != epoch.epoch) {
                throw CancellationException("Group request auth owner changed before submit")
            }
            val response = submitGroupInviteAction(api, socialRequest, agree, authSession)
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group request account changed after submit")
            }
            // Code 0 means the action was accepted. The cache refresh below cannot turn that into
            // an Error, though an account switch still cancels the flow.
            if (response.code == 0) {
                // 提交成功后再刷新缓存；刷新失败不影响已提交的结果。
                val refreshed = try {
                    // Read before the refresh request, for the same unchangedSince role as in
                    // getGroupInviteList.
                    val oldEntities = snapshotDatabase.groupInviteDao().getAllOnce(epoch.userId)
                    // An unfiltered fetch, which is why the merge below uses replace true.
                    val list = api.getGroupInviteList(authSession = authSession)
                    if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                        throw CancellationException("Group request account changed during refresh")
                    }
                    if (list.code == 0 && list.data != null) {
                        snapshotDatabase.groupInviteDao().mergeHttpSnapshot(
                            epoch.userId,
                            list.data.toEntities(epoch.userId),
                            oldEntities,
                            replace = true,
                            receivedCoveredFrom = list.data.receivedCoveredFrom(),
                            sentCoveredFrom = list.data.sentCoveredFrom()
                        )
                        true
                    } else false
                } catch (cancelled: CancellationException) {
                    // An account switch during the refresh cancels the whole flow, even though the
                    // submission already went through.
                    throw cancelled
                } catch (refreshError: Exception) {
                    L.w("GROUP_REQUEST: submitted but refresh deferred owner=${epoch.userId} id=$requestId", refreshError)
                    // Other refresh failures only log and leave the refreshed flag false.
                    false
                }
                L.i("GROUP_REQUEST: action_submitted owner=${epoch.userId} id=$requestId refreshed=$refreshed")
                // If the refresh did not complete, the server's message is replaced by a notice
                // that the status will update later.
                emit(Resource.Success(
                    Unit,
                    if (refreshed) response.msg else "已提交处理结果，状态稍后刷新"
                ))
            } else {
                // Falls back to a local message when the server sends none.
                emit(Resource.Error(response.msg ?: "处理群通知失败"))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            L.e("GROUP: Handle invite exception", e)
            emit(e.toResourceError())
        }
    }
    
    // ========== 群公告方法 ==========
    
    /**
     * 获取群公告列表
     */
    fun getGroupNotices(
        groupId: Int,
        limit: Int = 20,
        beforeId: Int? = null
    ): Flow<Resource<GroupNoticeListResponse>> = flow {
        // Calls the overload that takes the repository first, not this method.
        getGroupNotices(this@GroupRepository, groupId, limit, beforeId)
    }
    
    /**
     * 创建群公告
     */
    fun createGroupNotice(
        groupId: Int,
        title: String,
        content: String,
        imageId: Int? = null,
        fileIds: List<Int>? = null
    ): Flow<Resource<Int>> = createGroupNoticeFlow(groupId, title, content, imageId, fileIds)
    
    /**
     * 删除群公告
     */
    fun deleteGroupNotice(groupId: Int, noticeId: Int): Flow<Resource<Unit>> = deleteGroupNoticeFlow(noticeId, groupId)
    
    /**
     * 获取群公告详情
     */
    fun getGroupNoticeDetail(groupId: Int, noticeId: Int): Flow<Resource<GroupNoticeDto>> =
        getGroupNoticeDetailFlow(groupId, noticeId)
    
    // ========== 公开群发现方法 ==========
    
    /**
     * 申请入群
     */
    fun applyJoinGroup(groupId: Int, message: String? = null): Flow<Resource<Unit>> = applyJoinGroupFlow(groupId, message)
    
    /**
     * 设置群内昵称
     */
    fun setMyCardName(groupId: Int, cardName: String): Flow<Resource<Unit>> = flow {
        // Calls the three-argument overload, not this method.
        setMyCardName(groupId, cardName, this@GroupRepository)
    }

    /**
     * Same as setMyCardName, under another name.
     */
    fun setMyGroupCardName(groupId: Int, cardName: String): Flow<Resource<Unit>> = setMyCardName(groupId, cardName)
}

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
import com.example.ppim.data.remote.dto.CreateGroupNoticeRequest
import com.example.ppim.data.remote.dto.CreateGroupRequest
import com.example.ppim.data.remote.dto.GroupApplyJoinRequest
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.GroupInviteCreateRequest
import com.example.ppim.data.remote.dto.GroupInviteCreateResponse
import com.example.ppim.data.remote.dto.GroupInviteListResponse
import com.example.ppim.data.remote.dto.GroupMembersResponse
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.data.remote.dto.GroupNoticeListResponse
import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.data.remote.dto.KickMemberRequest
import com.example.ppim.data.remote.dto.MuteMemberRequest
import com.example.ppim.data.remote.dto.SetMemberRoleRequest
import com.example.ppim.data.remote.dto.SetMyCardNameRequest
import com.example.ppim.data.remote.dto.ToggleForbiddenSpeechRequest
import com.example.ppim.data.remote.dto.TransferOwnerRequest
import com.example.ppim.data.remote.dto.UpdateGroupNoticeRequest
import com.example.ppim.data.remote.dto.UpdateGroupProfileRequest
import com.example.ppim.data.remote.dto.receivedCoveredFrom
import com.example.ppim.data.remote.dto.sentCoveredFrom
import com.example.ppim.data.remote.dto.toEntities
import com.example.ppim.data.remote.dto.toEntity
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * Throws without any API call when allowsAction rejects this invite and choice.
 */
suspend fun submitGroupInviteAction(
    api: ApiService,
    invite: GroupInviteEntity,
    agree: Boolean,
    authSession: AuthSessionSnapshot? = null
): ApiResponse<Unit> = if (invite.allowsAction(agree)) {
    // The admin path sends the choice as "approve", the other path as "agree".
    if (invite.operateAs == "admin") {
        api.handleGroupInviteAsAdmin(mapOf("request_id" to invite.id, "approve" to agree), authSession)
    } else {
        api.handleGroupInvite(mapOf("request_id" to invite.id, "agree" to agree), authSession)
    }
} else {
    throw IllegalArgumentException("Group request action not allowed")
}

/**
 * 群组仓库
 */
@Singleton
class GroupRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val databaseProvider: DatabaseProvider,
    private val accountManager: AccountManager
) {
    /**
     * The service is resolved on every access rather than cached, so each call uses whatever
     * instance the factory currently returns.
     */
    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()
    /**
     * The DAO is looked up on every access, so it always comes from the provider's current
     * database.
     */
    private val groupDao: GroupDao
        get() = databaseProvider.groupDao()
    /**
     * Throws CancellationException instead of returning an error so the read ends silently. Each
     * caller's CancellationException catch rethrows it rather than emitting a Resource.Error. A
     * null session is handled exactly like a session whose account or epoch is no longer current.
     */
    private fun ensureGroupReadOwner(session: AuthSessionSnapshot?) {
        if (session == null || !accountManager.isCurrentAccountEpoch(session.userId, session.epoch)) {
            throw CancellationException("Group read account changed")
        }
    }

    /**
     * 获取群聊列表 (从数据库)
     */
    fun getGroupList(): Flow<List<GroupEntity>> {
        // The user id is read once, when getGroupList is called. The returned flow stays bound to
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
            // Without a logged-in user this returns an error before any network request is made.
            val userId = accountManager.getUserId() ?: return Resource.Error("用户未登录")
            L.d("GROUP: Fetching group list...")
            val response = api.getGroupList()
            if (response.code == 0 && response.data != null) {
                // Entities are tagged with the user id read before the request, not with whoever
                // is current when the response arrives.
                val entities = response.data.map { it.toEntity(userId) }
                groupDao.insertGroups(entities)
                L.d("GROUP: Fetched ${response.data.size} groups")
                Resource.Success(response.data, response.msg)
            } else {
                L.e("GROUP: Fetch failed: ${response.msg}")
                Resource.Error(response.msg!!)
            }
        } catch (e: Exception) {
            L.e("GROUP: Fetch exception", e)
            e.toResourceError()
        }
    }

    /**
     * The default authSession is evaluated when getGroupInfo is called, not when the flow is
     * collected. A flow collected later is still checked against the account that asked for it.
     */
    fun getGroupInfo(
        groupId: Int,
        authSession: AuthSessionSnapshot? = accountManager.getAuthSessionSnapshot()
    ): Flow<Resource<GroupDto>> = flow {
        try {
            // The check comes before Loading, so a stale session emits nothing at all, not even a
            // loading state.
            ensureGroupReadOwner(authSession)
            emit(Resource.Loading())
            L.d("GROUP: Fetching group info: $groupId")
            val response = api.getGroupInfo(groupId, authSession)
            // This runs again after the network call because the account can switch while the
            // request is in flight. A response for an account that is no longer current is dropped
            // instead of emitted.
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
    ): Flow<Resource<GroupDto>> = flow {
        // Unlike the read methods, the mutation flows take no session snapshot and do no owner
        // checks around the request.
        try {
            emit(Resource.Loading())
            L.d("GROUP: Creating group: $name")
            val response = api.createGroup(
                CreateGroupRequest(
                    name = name,
                    description = description,
                    memberIds = memberIds
                )
            )
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Group created: ${response.data.id}")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("GROUP: Create failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("GROUP: Create exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * A null cursor requests the first page. limit sets the page size and defaults to 50.
     */
    fun getGroupMembers(
        groupId: Int,
        limit: Int = 50,
        cursor: String? = null,
        keyword: String? = null,
        authSession: AuthSessionSnapshot? = accountManager.getAuthSessionSnapshot()
    ): Flow<Resource<GroupMembersResponse>> = flow {
        try {
            // As in getGroupInfo, the owner is checked before Loading and again after the request.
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
     * 退出或解散群聊
     */
    fun leaveGroup(groupId: Int): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Leaving group: $groupId")
            val response = api.leaveGroup(groupId)
            if (response.code == 0) {
                L.d("GROUP: Left group")
                emit(Resource.Success(Unit, response.msg))
            } else {
                L.e("GROUP: Leave failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("GROUP: Leave exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * 修改群资料
     */
    fun updateGroupProfile(
        groupId: Int,
        name: String? = null,
        description: String? = null,
        avatarStorageKey: String? = null,
        clearAvatar: Boolean = false
    ): Flow<Resource<GroupDto>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Updating profile for group: $groupId")
            val response = api.updateGroupProfile(
                groupId,
                UpdateGroupProfileRequest(
                    name = name,
                    description = description,
                    avatarStorageKey = avatarStorageKey,
                    clearAvatar = clearAvatar.takeIf { it }
                )
            )
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Profile updated")
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 切换禁言
     */
    fun toggleForbiddenSpeech(groupId: Int, enabled: Boolean): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Toggling forbidden speech: $groupId, forbidden=$enabled")
            val response = api.toggleForbiddenSpeech(groupId, ToggleForbiddenSpeechRequest(forbiddenSpeech = enabled))
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 修改群设置
     */
    fun updateGroupSettings(groupId: Int, settings: Map<String, Any?>): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            // settings is passed straight through as a map. Keys and value types are not checked
            // here.
            L.d("GROUP: Updating settings for group: $groupId")
            val response = api.updateGroupSettings(groupId, settings)
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 踢人
     */
    fun kickMember(groupId: Int, userId: Int): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Kicking user $userId from group $groupId")
            val response = api.kickMember(groupId, KickMemberRequest(userId))
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 禁言成员
     */
    fun setMemberMute(groupId: Int, userId: Int, mute: Boolean): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Setting mute for user $userId in group $groupId, mute=$mute")
            val response = api.setMemberMute(groupId, userId, MuteMemberRequest(mute))
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 修改身份
     */
    fun setMemberRole(groupId: Int, userId: Int, role: Int): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Setting role for user $userId in group $groupId, role=$role")
            val response = api.setMemberRole(groupId, userId, SetMemberRoleRequest(role))
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 转让群主
     */
    fun transferOwner(groupId: Int, newOwnerId: Int): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Transferring ownership of group $groupId to $newOwnerId")
            val response = api.transferOwner(groupId, TransferOwnerRequest(newOwnerId))
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * 解散群聊
     */
    fun disbandGroup(groupId: Int): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Disbanding group $groupId")
            val response = api.disbandGroup(groupId)
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    /**
     * 邀请用户加入群聊
     */
    fun inviteToGroup(groupId: Int, userIds: List<Int>, message: String? = null): Flow<Resource<GroupInviteCreateResponse>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Inviting users $userIds to group $groupId")
            // userIds and message go to the server as they are. An empty list is not rejected
            // locally.
            val response = api.inviteToGroup(groupId, GroupInviteCreateRequest(userIds, message))
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Invite sent, request_id=${response.data.requestId}")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("GROUP: Invite failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            L.e("GROUP: Invite exception", e)
            emit(e.toResourceError())
        }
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
            // emit returns Unit, so this emits the not-logged-in error and ends the flow in one
            // step.
            val epoch = accountManager.getAccountEpochSnapshot()
                ?: return@flow emit(Resource.Error("用户未登录"))
            // The database handle is bound to the epoch snapshot. Null means the active owner no
            // longer matches that epoch, so the flow is cancelled before any query.
            val snapshotDatabase = databaseProvider.databaseSnapshotForActiveOwner(epoch)
                ?: throw CancellationException("Group request account changed before query")
            val authSession = accountManager.getAuthSessionSnapshot()
            // The auth session and the epoch are read separately, so both userId and epoch must
            // agree. Otherwise the request could run with one account's credentials and be stored
            // under another.
            if (authSession == null || authSession.userId != epoch.userId || authSession.epoch != epoch.epoch) {
                throw CancellationException("Group request auth owner changed")
            }
            // Local rows are read before the request so the merge compares the fetched list
            // against the state that existed before this fetch.
            val local = snapshotDatabase.groupInviteDao().getAllOnce(epoch.userId)
            val response = api.getGroupInviteList(
                status = status,
                direction = direction,
                authSession = authSession
            )
            // This check runs after the request so a list fetched for one account is never merged
            // into the store after a switch.
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group request account changed after query")
            }
            if (response.code == 0 && response.data != null) {
                val entities = response.data.toEntities(epoch.userId)
                // Only a fetch with no status filter and both directions is a full listing. Any
                // filtered result is a subset, so it is not marked authoritative for received
                // items.
                val fullReceivedSync = status == null && direction == "both"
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
        return try {
            // replace substitutes every 'Z' character in the string, not only a trailing one.
            var timeStr = isoTime.replace("Z", "+0000")
            timeStr = timeStr.replace(Regex("\\.\\d+"), "")
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
            // Unparseable input never throws. Both a null parse result and an exception fall back
            // to the current time.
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
            // The request is looked up in the owner's local store and checked with allowsAction
            // before any network call. Missing or non-actionable entries get a refresh hint and
            // are never submitted.
            val socialRequest = snapshotDatabase.groupInviteDao().getById(requestId, epoch.userId)
            if (socialRequest == null || !socialRequest.allowsAction(agree)) {
                emit(Resource.Error("当前申请或邀请不可操作，请刷新后重试"))
                return@flow
            }
            // The epoch is checked again after the local read and before the submit, so a switch
            // during the lookup cancels the action before it reaches the server.
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group request account changed before submit")
            }
            L.i("GROUP_REQUEST: action_submit owner=${epoch.userId} id=$requestId role=${socialRequest.operateAs} agree=$agree")
            val authSession = accountManager.getAuthSessionSnapshot()
            if (authSession == null || authSession.userId != epoch.userId || authSession.epoch != epoch.epoch) {
                throw CancellationException("Group request auth owner changed before submit")
            }
            val response = submitGroupInviteAction(api, socialRequest, agree, authSession)
            // After the submit the account may have changed. Cancelling here skips the refresh and
            // the success message for an account that is no longer active.
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Group request account changed after submit")
            }
            if (response.code == 0) {
                // 提交成功后再刷新缓存；刷新失败不影响已提交的结果。
                val refreshed = try {
                    // Old rows are read before the refresh request, following the same order as
                    // getGroupInviteList.
                    val oldEntities = snapshotDatabase.groupInviteDao().getAllOnce(epoch.userId)
                    val list = api.getGroupInviteList(authSession = authSession)
                    if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                        throw CancellationException("Group request account changed during refresh")
                    }
                    if (list.code == 0 && list.data != null) {
                        // This refresh is merged as authoritative for received items whatever its
                        // contents, unlike the filtered case in getGroupInviteList.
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
                    throw cancelled
                } catch (refreshError: Exception) {
                    L.w("GROUP_REQUEST: submitted but refresh deferred owner=${epoch.userId} id=$requestId", refreshError)
                    false
                }
                L.i("GROUP_REQUEST: action_submitted owner=${epoch.userId} id=$requestId refreshed=$refreshed")
                // The submit already succeeded, so success is emitted even when the refresh fails.
                // Only the message changes, telling the user the status will update later.
                emit(Resource.Success(
                    Unit,
                    if (refreshed) response.msg else "已提交处理结果，状态稍后刷新"
                ))
            } else {
                // Unlike the other failure paths, this one has a fallback text when the server
                // sends no message.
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
        try {
            emit(Resource.Loading())
            L.d("GROUP: Fetching notices for group $groupId")
            // Notices use the same owner guard as the invite list: an epoch snapshot, a database
            // bound to it, and a matching auth session.
            val epoch = accountManager.getAccountEpochSnapshot()
                ?: return@flow emit(Resource.Error("用户未登录"))
            val snapshotDatabase = databaseProvider.databaseSnapshotForActiveOwner(epoch)
                ?: throw CancellationException("Notice account changed before query")
            val authSession = accountManager.getAuthSessionSnapshot()
            if (authSession == null || authSession.userId != epoch.userId || authSession.epoch != epoch.epoch) {
                throw CancellationException("Notice auth owner changed")
            }
            // Cached notices for this group are read before the request so the merge sees the
            // state as it was before the fetch.
            val old = snapshotDatabase.groupNoticeDao().getByGroupIdOnce(epoch.userId, groupId)
            val response = api.getGroupNotices(groupId, limit, beforeId, authSession)
            // A page fetched for a previous account is discarded before it touches the database.
            if (!accountManager.isCurrentAccountEpoch(epoch.userId, epoch.epoch)) {
                throw CancellationException("Notice account changed after query")
            }
            if (response.code == 0 && response.data != null) {
                // Notices are deduplicated once, and that same list is both stored and emitted, so
                // the cache and the caller see identical items. Null items are treated as an empty
                // page.
                val canonical = deduplicateGroupNotices(response.data.items ?: emptyList())
                // beforeId is forwarded unchanged to the merge. Null means the request had no
                // before-cursor.
                snapshotDatabase.groupNoticeDao().mergeSnapshot(
                    epoch.userId,
                    groupId,
                    beforeId,
                    old,
                    canonical.map { it.toGroupNotice(epoch.userId, groupId) }
                )
                // The returned response keeps the server's other fields but replaces items with
                // the deduplicated list.
                emit(Resource.Success(response.data.copy(items = canonical), response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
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
    ): Flow<Resource<Int>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Creating notice for group $groupId")
            val response = api.createGroupNotice(
                groupId,
                CreateGroupNoticeRequest(title, content, imageId, fileIds)
            )
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Notice created, id=${response.data.noticeId}")
                // Only the new notice id is passed on, not the rest of the response data.
                emit(Resource.Success(response.data.noticeId, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    /**
     * 更新群公告
     */
    fun updateGroupNotice(
        groupId: Int,
        noticeId: Int,
        title: String? = null,
        content: String? = null,
        imageId: Int? = null,
        fileIds: List<Int>? = null
    ): Flow<Resource<Int>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Updating notice $noticeId for group $groupId")
            val response = api.updateGroupNotice(
                groupId,
                noticeId,
                UpdateGroupNoticeRequest(title, content, imageId, fileIds)
            )
            if (response.code == 0 && response.data != null) {
                L.d("GROUP: Notice updated, id=${response.data.noticeId}")
                // Like create, update returns only the notice id from the response.
                emit(Resource.Success(response.data.noticeId, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    /**
     * 删除群公告
     */
    fun deleteGroupNotice(groupId: Int, noticeId: Int): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Deleting notice $noticeId from group $groupId")
            val response = api.deleteGroupNotice(groupId, noticeId)
            if (response.code == 0) {
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    /**
     * 获取群公告详情
     */
    fun getGroupNoticeDetail(groupId: Int, noticeId: Int): Flow<Resource<GroupNoticeDto>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Fetching notice detail $noticeId")
            val response = api.getGroupNoticeDetail(groupId, noticeId)
            if (response.code == 0 && response.data != null) {
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    // ========== 公开群发现方法 ==========
    
    /**
     * 搜索公开群
     */
    fun searchPublicGroups(keyword: String): Flow<Resource<List<GroupSearchDto>>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Searching public groups with keyword: $keyword")
            val response = api.searchPublicGroups(keyword)
            if (response.code == 0 && response.data != null) {
                // Only the item list is emitted, and any other response fields are dropped.
                emit(Resource.Success(response.data.items, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    /**
     * 申请入群
     */
    fun applyJoinGroup(groupId: Int, message: String? = null): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Applying to join group $groupId")
            val response = api.applyJoinGroup(
                groupId,
                GroupApplyJoinRequest(message)
            )
            if (response.code == 0) {
                L.d("GROUP: Join request sent")
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
    
    /**
     * 设置群内昵称
     */
    fun setMyCardName(groupId: Int, cardName: String): Flow<Resource<Unit>> = flow {
        try {
            emit(Resource.Loading())
            L.d("GROUP: Setting card name for group $groupId")
            val response = api.setMyCardName(
                groupId,
                SetMyCardNameRequest(cardName)
            )
            if (response.code == 0) {
                L.d("GROUP: Card name set")
                emit(Resource.Success(Unit, response.msg))
            } else {
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }
}

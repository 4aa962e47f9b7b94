/*
 * Holds the UI state for group screens as StateFlows: the locally filtered group list, paged
 * invites, the open group's info and member pages, notices and one notice detail, and public group
 * search results. Reads of group info and members record a revision number and an auth session
 * when they start. A result is applied only if both still match, so results from a load that was
 * replaced or from another account are dropped. A change of account cancels every load job and
 * resets all of this state. Most group changes first open a group intent and get a token, then run
 * the repository call, and close the intent with that token before calling the caller's success or
 * error callback.
 */
package com.example.ppim.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.GroupInviteListResponse
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.data.repository.leaveGroup
import com.example.ppim.data.repository.searchPublicGroups
import com.example.ppim.data.repository.setMemberMute
import com.example.ppim.data.repository.transferGroupOwner
import com.example.ppim.data.repository.updateGroupNotice
import com.example.ppim.data.repository.updateGroupProfile
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Hilt injects the repositories and managers. groupRepository and accountManager are internal
 * rather than private, so other code in the same module can reach them.
 */
@HiltViewModel
class GroupViewModel @Inject constructor(
    internal val groupRepository: GroupRepository,
    private val chatRepository: ChatRepository,
    private val fileRepository: FileRepository,
    val configManager: ConfigManager,
    internal val accountManager: AccountManager
) : ViewModel() {
    /**
     * This is the account epoch this state belongs to. The init collector compares each emitted
     * snapshot with it and resets everything only when they differ, so a repeated emission of the
     * same snapshot changes nothing.
     */
    internal var observedOwner = accountManager.getAccountEpochSnapshot()
    init {
        // 监听当前账号变化，账号切换时重置群相关状态
        viewModelScope.launch {
            // On a change, every tracked load job is cancelled first, before any state is cleared.
            // This stops a running load from writing the old account's data into the fresh state.
            accountManager.activeAccountEpoch.collect { snapshot ->
                if (snapshot != observedOwner) {
                    loadGroupInfoJob?.cancel()
                    loadMembersJob?.cancel()
                    loadInviteListJob?.cancel()
                    loadNoticesJob?.cancel()
                    loadNoticeDetailJob?.cancel()
                    searchPublicGroupsJob?.cancel()
                    // Both counters are bumped so that isCurrentRead rejects any callback still
                    // running from an earlier load. Example: an info load started at revision 3
                    // finishes after the switch, groupInfoRevision is now 4, so its result is
                    // ignored.
                    groupInfoRevision++
                    membersRevision++
                    activeGroupId = null
                    membersGroupId = null
                    membersKeyword = null
                    membersNextCursor = null
                    _groupInfo.value = null
                    _groupInfoLoading.value = false
                    _members.value = emptyList()
                    _membersLoading.value = false
                    // The members and notices hasMore flags go back to their initial value of
                    // true.
                    _membersHasMore.value = true
                    _selectedNoticeDetail.value = null
                    _noticeDetailLoading.value = false
                    _inviteList.value = null
                    _inviteLoading.value = false
                    _publicGroupSearchResults.value = emptyList()
                    _searchPublicGroupLoading.value = false
                    _notices.value = emptyList()
                    _noticesLoading.value = false
                    _noticesHasMore.value = true
                    // With the invite cursors set to null, loadMoreInvites returns early until
                    // refreshInvites sets them again from a fresh first page.
                    inviteReceivedBeforeId = null
                    inviteSentBeforeId = null
                    // This is updated only after the reset, so the next snapshot is compared with
                    // the new account.
                    observedOwner = snapshot
                }
            }
        }

        // 监听群成员角色变更事件，更新 _groupInfo 中的成员角色
        viewModelScope.launch {
            // Role change events are handed to a collector object that receives this view model.
            chatRepository.groupMemberRoleChangedEvent.collect(GroupMemberRoleChangeCollector(this@GroupViewModel))
        }

        // 监听群设置变更事件，刷新当前打开的群信息
        viewModelScope.launch {
            // Only the group last passed to loadGroupInfo is reloaded. Events for any other group
            // are ignored.
            chatRepository.groupSettingsChangedEvent.collect { groupId ->
                if (activeGroupId == groupId) {
                    loadGroupInfo(groupId)
                }
            }
        }

        // 监听群成员资料变更事件，刷新当前群信息和成员列表
        viewModelScope.launch {
            // A single event can reload both the info and the members, because activeGroupId and
            // membersGroupId are tracked separately.
            chatRepository.groupMemberProfileChangedEvent.collect { groupId ->
                if (activeGroupId == groupId) {
                    loadGroupInfo(groupId)
                }
                if (membersGroupId == groupId) {
                    // The members list reloads from the first page with the last keyword used.
                    // loadMembers returns at once if a members load is already running, so an
                    // event that arrives during a load does not start a new one.
                    loadMembers(groupId, keyword = membersKeyword)
                }
            }
        }
    }

    /**
     * The flow stays shared for 5 seconds after the last subscriber leaves and starts as an empty
     * list.
     */
    val groupList: StateFlow<List<GroupEntity>> = groupRepository.groupList
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This keyword filters only the local group list. Public search uses searchPublicGroups
     * instead.
     */
    private val _searchKeyword = MutableStateFlow("")
    val searchKeyword = _searchKeyword.asStateFlow()

    /**
     * A blank keyword shows every group. Otherwise a group matches if its name contains the
     * keyword, ignoring case.
     */
    val filteredGroups: StateFlow<List<GroupEntity>> = combine(groupList, searchKeyword) { groups, keyword ->
        if (keyword.isBlank()) {
            groups
        } else {
            // Example: the keyword "dev" matches the names "Android Dev" and "DEVOPS".
            groups.filter { it.name.contains(keyword, ignoreCase = true) }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun updateSearchKeyword(keyword: String) {
        _searchKeyword.value = keyword
    }

    /**
     * This is read from chatRepository each time it is accessed, not cached here.
     */
    val myUserId: Int get() = chatRepository.myUserId

    /**
     * The result of the fetch is not inspected here. groupList shows whatever the repository's
     * groupList flow emits.
     */
    fun refreshGroupList() {
        viewModelScope.launch {
            groupRepository.fetchGroupList()
        }
    }

    fun createGroup(
        name: String,
        description: String? = null,
        memberIds: List<Int>? = null,
        onSuccess: (GroupDto, String?) -> Unit = { _, _ -> },
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The created group and callbacks are handled by a collector object built from onError
            // and onSuccess.
            groupRepository.createGroup(name, description, memberIds).collect(CreateGroupCollector(onError, onSuccess))
        }
    }

    val groupInviteUnreadCount: StateFlow<Int> = chatRepository.groupInviteUnreadCount
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val incomingInvites: StateFlow<List<GroupInviteEntity>> = chatRepository.incomingGroupInvites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val outgoingInvites: StateFlow<List<GroupInviteEntity>> = chatRepository.outgoingGroupInvites
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
 
    /**
     * Both hasMore flags start false, so loadMoreInvites does nothing until refreshInvites has run
     * successfully.
     */
    private val _inviteReceivedHasMore = MutableStateFlow(false)
    val inviteReceivedHasMore: StateFlow<Boolean> = _inviteReceivedHasMore.asStateFlow()
 
    private val _inviteSentHasMore = MutableStateFlow(false)
    val inviteSentHasMore: StateFlow<Boolean> = _inviteSentHasMore.asStateFlow()
 
    /**
     * These are paging cursors that hold the smallest invite id on the pages loaded so far. The
     * next page asks for invites before that id. Example: received ids 42, 37 and 40 give a cursor
     * of 37. An empty page gives null, which stops paging in that direction.
     */
    private var inviteReceivedBeforeId: Int? = null
    private var inviteSentBeforeId: Int? = null
    private val _inviteLoadingMore = MutableStateFlow(false)
    val inviteLoadingMore: StateFlow<Boolean> = _inviteLoadingMore.asStateFlow()

    /**
     * A refresh sets both directions' flags and cursors from the fresh first pages. A missing
     * has_more value counts as false. Refreshes are not tracked as a job, so a second call does
     * not cancel the first.
     */
    fun refreshInvites() {
        viewModelScope.launch {
            when (val result = chatRepository.refreshGroupInvites()) {
                is Resource.Success -> {
                    val data = result.data!!
                    _inviteReceivedHasMore.value = data.received_has_more ?: false
                    _inviteSentHasMore.value = data.sent_has_more ?: false
                    inviteReceivedBeforeId = data.received.minOfOrNull { it.id }
                    inviteSentBeforeId = data.sent.minOfOrNull { it.id }
                }
                is Resource.Error -> {
                    // Errors are shown as a toast and the existing cursors are left unchanged.
                    PPToastManager.showError(result.message!!)
                }
                is Resource.Loading -> {}
            }
        }
    }

    /**
     * The checks run in order: one load-more at a time across both directions, then the direction
     * must report more pages, then it must have a cursor.
     */
    fun loadMoreInvites(isIncoming: Boolean) {
        if (_inviteLoadingMore.value) return
        val hasMore = if (isIncoming) _inviteReceivedHasMore.value else _inviteSentHasMore.value
        if (!hasMore) return
        val beforeId = if (isIncoming) inviteReceivedBeforeId else inviteSentBeforeId
        if (beforeId == null) return

        viewModelScope.launch {
            // The busy flag is set inside the coroutine and cleared after the result is handled,
            // whether the load succeeded or failed.
            _inviteLoadingMore.value = true
            when (val result = chatRepository.loadMoreGroupInvites(isIncoming, beforeId)) {
                is Resource.Success -> {
                    val data = result.data!!
                    // Only the direction that was requested has its flag and cursor updated. The
                    // other direction is left as it was.
                    if (isIncoming) {
                        _inviteReceivedHasMore.value = data.received_has_more ?: false
                        inviteReceivedBeforeId = data.received.minOfOrNull { it.id }
                    } else {
                        _inviteSentHasMore.value = data.sent_has_more ?: false
                        inviteSentBeforeId = data.sent.minOfOrNull { it.id }
                    }
                }
                is Resource.Error -> {
                    PPToastManager.showError(result.message!!)
                }
                is Resource.Loading -> {}
            }
            _inviteLoadingMore.value = false
        }
    }

    /**
     * The mutable flows are internal so other code in the module can write to them. The UI sees
     * only the read-only asStateFlow views.
     */
    internal val _groupInfo = MutableStateFlow<GroupDto?>(null)
    val groupInfo = _groupInfo.asStateFlow()

    internal val _groupInfoLoading = MutableStateFlow(false)
    val groupInfoLoading = _groupInfoLoading.asStateFlow()

    internal val _members = MutableStateFlow<List<GroupMemberDto>>(emptyList())
    val members = _members.asStateFlow()

    internal val _membersLoading = MutableStateFlow(false)
    val membersLoading = _membersLoading.asStateFlow()

    /**
     * This starts true so that the first page is always allowed.
     */
    internal val _membersHasMore = MutableStateFlow(true)
    val membersHasMore = _membersHasMore.asStateFlow()
    /**
     * This is the server cursor for the next members page. loadMoreInvites does not use it;
     * loadMembers reads it only when loadMore is true, and the reset paths in this class set it
     * back to null.
     */
    internal var membersNextCursor: String? = null

    internal val _inviteList = MutableStateFlow<GroupInviteListResponse?>(null)
    val inviteList: StateFlow<GroupInviteListResponse?> = _inviteList.asStateFlow()

    internal val _inviteLoading = MutableStateFlow(false)
    val inviteLoading: StateFlow<Boolean> = _inviteLoading.asStateFlow()

    internal val _notices = MutableStateFlow<List<GroupNoticeDto>>(emptyList())
    val notices = _notices.asStateFlow()

    internal val _noticesLoading = MutableStateFlow(false)
    val noticesLoading = _noticesLoading.asStateFlow()

    internal val _noticesHasMore = MutableStateFlow(true)
    val noticesHasMore = _noticesHasMore.asStateFlow()

    internal val _selectedNoticeDetail = MutableStateFlow<GroupNoticeDto?>(null)
    val selectedNoticeDetail = _selectedNoticeDetail.asStateFlow()

    internal val _noticeDetailLoading = MutableStateFlow(false)
    val noticeDetailLoading = _noticeDetailLoading.asStateFlow()

    internal val _publicGroupSearchResults = MutableStateFlow<List<GroupSearchDto>>(emptyList())
    val publicGroupSearchResults = _publicGroupSearchResults.asStateFlow()

    internal val _searchPublicGroupLoading = MutableStateFlow(false)
    val searchPublicGroupLoading = _searchPublicGroupLoading.asStateFlow()

    /**
     * Each info or members load takes the next revision. The account reset also bumps them.
     * Callbacks compare their own revision against these values.
     */
    internal var groupInfoRevision = 0L
    internal var membersRevision = 0L
    /**
     * These record which group and keyword the visible info and members belong to. The
     * change-event collectors and loadNotices use them.
     */
    internal var activeGroupId: Int? = null
    internal var membersGroupId: Int? = null
    internal var membersKeyword: String? = null
    internal var loadGroupInfoJob: Job? = null
    internal var loadMembersJob: Job? = null
    private var loadInviteListJob: Job? = null
    private var loadNoticesJob: Job? = null
    private var loadNoticeDetailJob: Job? = null
    private var searchPublicGroupsJob: Job? = null

    /**
     * Returns true only if the session is still the current account epoch and no newer load of the
     * same kind has started. The members argument chooses which counter to compare. Example: a
     * session for user 7 at epoch 2 fails once the account epoch moves to 3, even when the
     * revision still matches.
     */
    internal fun isCurrentRead(
        session: AuthSessionSnapshot,
        revision: Long,
        members: Boolean = false
    ): Boolean {
        return accountManager.isCurrentAccountEpoch(
            session.userId,
            session.epoch
        ) && revision == if (members) membersRevision else groupInfoRevision
    }

    fun loadGroupInfo(groupId: Int) {
        // Without an auth session nothing happens, and the loading flag is not touched.
        val session = accountManager.getAuthSessionSnapshot() ?: return
        loadGroupInfoJob?.cancel()
        val revision = ++groupInfoRevision
        // The shown info is cleared only when switching to a different group. Reloading the same
        // group keeps the old data visible until the new result arrives.
        if (activeGroupId != groupId) _groupInfo.value = null
        activeGroupId = groupId
        loadGroupInfoJob = viewModelScope.launch {
            // Each callback checks isCurrentRead itself, because a cancelled or replaced load can
            // still deliver a result.
            groupRepository.getGroupInfo(groupId, session).collectResource(
                onLoading = {
                    if (isCurrentRead(session, revision)) _groupInfoLoading.value = true
                },
                onSuccess = { group ->
                    if (isCurrentRead(session, revision)) {
                        _groupInfo.value = group
                        _groupInfoLoading.value = false
                    }
                },
                onError = { msg ->
                    if (isCurrentRead(session, revision)) {
                        _groupInfoLoading.value = false
                        // On an error the previous info stays in place. Only the loading flag is
                        // cleared and the message is logged.
                        L.e("GROUP_VM: Load info failed: $msg")
                    }
                }
            )
        }
    }

    fun startGroupChat(
        groupId: Int,
        onNavigate: (Int, Int) -> Unit,
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                // An existing local conversation is reused without a network call, with a fixed
                // second argument of 1. Otherwise startConversation's pair of ids is passed to
                // onNavigate unchanged.
                val existingConversationId = chatRepository.getConversationIdByGroupId(groupId)
                if (existingConversationId != null) {
                    onNavigate(existingConversationId, 1)
                    return@launch
                }
                when (val result = chatRepository.startConversation(groupId = groupId)) {
                    is Resource.Success -> {
                        val ids = result.data!!
                        onNavigate(ids.first, ids.second)
                    }
                    is Resource.Error -> {
                        onError(result.message!!)
                    }
                    is Resource.Loading -> {}
                }
            } catch (e: Exception) {
                L.e("GROUP_VM: startGroupChat error", e)
                onError(e.message ?: "创建群聊对话失败")
            }
        }
    }

    fun loadMembers(groupId: Int, loadMore: Boolean = false, keyword: String? = null) {
        // Any members load already in progress blocks a new one, even for another group or
        // keyword, so callers cannot interrupt a page that is still loading.
        if (_membersLoading.value) return
        val session = accountManager.getAuthSessionSnapshot() ?: return
        // Without loadMore the cursor is null and the list starts from the first page. With it,
        // the stored server cursor continues the current list.
        val cursor = if (loadMore) membersNextCursor else null
        loadMembersJob?.cancel()
        val revision = ++membersRevision
        // The group and keyword are saved before the request so that change events can repeat the
        // same query later.
        membersGroupId = groupId
        membersKeyword = keyword
        loadMembersJob = viewModelScope.launch {
            // Members are requested in pages of 50. applyMembers receives the page together with
            // the session, revision and loadMore, and uses them to decide whether and how to apply
            // it.
            groupRepository.getGroupMembers(
                groupId,
                limit = 50,
                cursor = cursor,
                keyword = keyword,
                authSession = session
            ).collectResource(
                onLoading = {
                    if (isCurrentRead(session, revision, true)) _membersLoading.value = true
                },
                onSuccess = { res -> applyMembers(res, session, revision, loadMore) },
                onError = { msg ->
                    if (isCurrentRead(session, revision, true)) {
                        _membersLoading.value = false
                        L.e("GROUP_VM: Load members failed: $msg")
                    }
                }
            )
        }
    }

    fun leaveGroup(
        groupId: Int,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // This and the next few public methods each launch a suspend helper in viewModelScope and
        // pass the callbacks through unchanged.
        viewModelScope.launch { leaveGroupAndCollect(groupId, onSuccess, onError) }
    }

    fun updateGroupProfile(
        groupId: Int,
        name: String? = null,
        description: String? = null,
        avatarStorageKey: String? = null,
        clearAvatar: Boolean = false,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch { runUpdateGroupProfile(groupId, name, avatarStorageKey, clearAvatar, description, onSuccess, onError) }
    }

    fun uploadGroupAvatar(groupId: Int, file: File, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            // The avatar is always uploaded under "group_avatars" with the MIME type image/jpeg.
            fileRepository.uploadFile(file, "group_avatars", "image/jpeg").collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // On a successful upload, the returned storage key is passed to
                        // updateGroupProfile, which starts its own coroutine. The caller's
                        // callbacks go to that update and are not called on the upload result
                        // itself.
                        updateGroupProfile(groupId, avatarStorageKey = result.data!!.storage_key, onSuccess = onSuccess, onError = onError)
                    }
                    is Resource.Error -> onError(result.message ?: "上传失败")
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun toggleForbiddenSpeech(
        groupId: Int,
        enabled: Boolean,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch { runToggleForbiddenSpeech(groupId, enabled, onSuccess, onError) }
    }

    fun updateGroupSettings(
        groupId: Int,
        settings: Map<String, Any>,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch { runUpdateGroupSettings(groupId, settings, onSuccess, onError) }
    }

    fun setMyCardName(
        groupId: Int,
        cardName: String,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The intent pattern: opening the intent gives a token; the change runs only after
            // that; both result paths close the intent with the same token before calling the
            // caller's callback. If opening fails, onError gets that message and there is nothing
            // to close.
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.setMyGroupCardName(groupId, cardName).collect(GroupViewModelSetMyCardNameCollector(this@GroupViewModel, groupId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    // 踢出成员
    fun kickMember(groupId: Int, userId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            // On success, the kicked user is removed from the member list before the intent is
            // closed.
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.kickGroupMember(groupId, userId).collect(KickMemberCollector(this@GroupViewModel, userId, groupId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    // 禁言/解禁成员
    fun setMemberMute(groupId: Int, userId: Int, mute: Boolean, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        // This follows the same intent pattern. Its collector also receives userId and mute along
        // with this view model.
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.setMemberMute(groupId, userId, mute).collect(GroupViewModelSetMemberMuteCollector(this@GroupViewModel, userId, mute, groupId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    // 设置成员角色
    fun setMemberRole(groupId: Int, userId: Int, role: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        // This follows the same intent pattern, with the role value passed straight to the
        // repository and the collector.
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.setMemberRole(groupId, userId, role).collect(GroupViewModelSetMemberRoleCollector(this@GroupViewModel, userId, role, groupId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    // 转让群主
    fun transferOwner(groupId: Int, newOwnerId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        // This follows the same intent pattern, but the change runs through the runTransferOwner
        // helper instead of a collector object.
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    runTransferOwner(groupId, newOwnerId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        })
                },
                onError = { onError(it) }
            )
        }
    }

    // 解散群聊
    fun disbandGroup(groupId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.disbandGroup(groupId).collect(DisbandGroupCollector(groupId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    fun loadInviteList(status: Int? = null) {
        // A new request cancels the previous one. There is no revision or session check, and on an
        // error the previous list is kept.
        loadInviteListJob?.cancel()
        loadInviteListJob = viewModelScope.launch {
            groupRepository.getGroupInviteList(status).collectResource(
                onLoading = { _inviteLoading.value = true },
                onSuccess = {
                    _inviteList.value = it
                    _inviteLoading.value = false
                },
                onError = { msg ->
                    _inviteLoading.value = false
                    L.e("GROUP_VM: Load invite list failed: $msg")
                }
            )
        }
    }

    fun inviteToGroup(
        groupId: Int, 
        userIds: List<Int>, 
        message: String? = null, 
        onSuccess: (String?) -> Unit = {}, 
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.inviteToGroup(groupId, userIds, message).collect(InviteToGroupCollector(groupId, userIds, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    fun handleInvite(requestId: Int, agree: Boolean, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            // Handling an invite does not open a group intent, since it is keyed by the request id
            // and not by a group.
            groupRepository.handleGroupInvite(requestId, agree).collect(HandleInviteCollector(requestId, agree, { msg ->
                // Remove from local invites list to reflect the change immediately
                _inviteList.value = _inviteList.value?.copy(
                    received = _inviteList.value?.received?.filter { it.id != requestId } ?: emptyList()
                )
                onSuccess(msg)
            }, { onError(it) }))
        }
    }

    fun loadNotices(groupId: Int, loadMore: Boolean = false) {
        // A notices load already in progress blocks a new one, whichever group it is for.
        if (_noticesLoading.value) return
        // When loading more, the request continues before the last notice shown. Example: with ids
        // 90, 85 and 80 loaded, beforeId is 80. With an empty list, loadMore fetches the first
        // page.
        val startId = if (loadMore && _notices.value.isNotEmpty()) _notices.value.last().id else null
        loadNoticesJob?.cancel()
        loadNoticesJob = viewModelScope.launch {
            groupRepository.getGroupNotices(groupId, beforeId = startId).collectResource(
                onLoading = { _noticesLoading.value = true },
                onSuccess = { res ->
                    if (!coroutineContext.isActive || activeGroupId != groupId) {
                        _noticesLoading.value = false
                        return@collectResource
                    }
                    applyNotices(res, loadMore)
                },
                onError = {
                    _noticesLoading.value = false
                    if (!coroutineContext.isActive || activeGroupId != groupId) return@collectResource
                    L.e("GROUP_VM: Load notices failed: $it")
                }
            )
        }
    }

    fun createNotice(
        groupId: Int,
        title: String,
        content: String,
        imageId: Int? = null,
        fileIds: List<Int>? = null,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.createGroupNotice(groupId, title, content, imageId, fileIds).collect(CreateNoticeCollector(this@GroupViewModel, groupId, imageId, fileIds, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    fun updateNotice(
        groupId: Int,
        noticeId: Int,
        title: String,
        content: String,
        imageId: Int? = null,
        fileIds: List<Int>? = null,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.updateGroupNotice(groupId, noticeId, title, content, imageId, fileIds).collect(NoticeUpdateCollector(this@GroupViewModel, groupId, noticeId, imageId, fileIds ?: emptyList(), { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    fun deleteNotice(groupId: Int, noticeId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            groupRepository.openGroupIntent(groupId).collectResource(
                onSuccess = { intentToken ->
                    groupRepository.deleteGroupNotice(groupId, noticeId).collect(DeleteNoticeCollector(this@GroupViewModel, noticeId, groupId, { msg ->
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onSuccess(msg)
                        }, {
                            groupRepository.closeGroupIntent(groupId, intentToken)
                            onError(it)
                        }))
                },
                onError = { onError(it) }
            )
        }
    }

    fun loadNoticeDetail(groupId: Int, noticeId: Int) {
        // Opening another notice cancels the previous detail load, so only the last one requested
        // can finish.
        loadNoticeDetailJob?.cancel()
        loadNoticeDetailJob = viewModelScope.launch { loadNoticeDetailAndCollect(noticeId, groupId) }
    }

    fun clearNoticeDetail() {
        _selectedNoticeDetail.value = null
    }

    fun uploadFileForNotice(file: File, mimeType: String, onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // Files are stored under "group_notices" with the caller's MIME type, and only the new
            // file id is returned.
            fileRepository.uploadFile(file, "group_notices", mimeType).collectResource(
                onSuccess = { result ->
                    onSuccess(result.id)
                },
                onError = { msg ->
                    L.e("GROUP_VM: File upload failed: $msg")
                    onError(msg)
                }
            )
        }
    }

    fun uploadImageForNotice(uri: Uri, onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // The single URI is prepared as an upload task and sent as a batch of one. The id of
            // the first result goes to onSuccess.
            val task = fileRepository.prepareContentUriUploadTask(uri, "group_notices")
            val tasks = listOf(task)
            fileRepository.uploadContentUrisBatch(tasks).collectResource(
                onSuccess = { results -> results.firstOrNull()?.let { onSuccess(it.id) } },
                onError = { onError(it) }
            )
        }
    }

    fun clearGroupDetail() {
        // The info, members and notices are cleared and both paging flags are restored.
        // activeGroupId, membersGroupId and the revisions are left as they are, so change events
        // for that group still trigger reloads.
        _groupInfo.value = null
        _members.value = emptyList()
        _notices.value = emptyList()
        membersNextCursor = null
        _membersHasMore.value = true
        _noticesHasMore.value = true
    }

    fun searchPublicGroups(keyword: String) {
        // A blank keyword sends no request. It cancels any running search and clears its results
        // and loading flag.
        if (keyword.isBlank()) {
            searchPublicGroupsJob?.cancel()
            _publicGroupSearchResults.value = emptyList()
            _searchPublicGroupLoading.value = false
            return
        }
        searchPublicGroupsJob?.cancel()
        // Each new keyword cancels the previous search, so results from an older keyword are not
        // written.
        searchPublicGroupsJob = viewModelScope.launch {
            groupRepository.searchPublicGroups(keyword).collectResource(
                onLoading = { _searchPublicGroupLoading.value = true },
                onSuccess = {
                    _publicGroupSearchResults.value = it
                    _searchPublicGroupLoading.value = false
                },
                onError = { msg ->
                    _publicGroupSearchResults.value = emptyList()
                    _searchPublicGroupLoading.value = false
                    if (!msg.isNullOrBlank()) PPToastManager.showWarning(msg)
                    L.e("GROUP_VM: Search failed: $msg")
                }
            )
        }
    }

    fun clearPublicGroupSearch() {
        _publicGroupSearchResults.value = emptyList()
    }

    fun applyJoinGroup(
        groupId: Int,
        message: String? = null,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // Success reports a fixed confirmation text rather than any data from the response.
            // Loading states are ignored.
            groupRepository.applyJoinGroup(groupId, message).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        onSuccess("申请提交成功")
                    }
                    is Resource.Error -> {
                        onError(resource.message!!)
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }
}

/*
 * Drives the user profile screen: it rebuilds a navigation request from SavedStateHandle, picks a
 * load plan for it, fetches the profile from the repository that the plan names, and publishes the
 * result as a ProfileUiState. initialize must run first. It stores a seed from the route, checks
 * that the signed-in account still owns the request, shows the seed at once if there is one, and
 * starts load. Each load cancels the previous job and bumps loadGeneration, and every fetch checks
 * isCurrent after suspending, so results for a stale request or a switched account are dropped. A
 * full friend profile also starts a presence collector whose online flag is exposed separately,
 * and repository change events or a saved remark re-run the load.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.ProfileApiResult
import com.example.ppim.data.repository.ProfileRepository
import com.example.ppim.data.repository.blockFriend
import com.example.ppim.data.repository.deleteFriend
import com.example.ppim.data.repository.sendFriendRequest
import com.example.ppim.domain.profile.ProfileAccessLevel
import com.example.ppim.domain.profile.ProfileLoadPlan
import com.example.ppim.domain.profile.ProfileLoadPlanResolver
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.ProfileSeedCodec
import com.example.ppim.domain.profile.ProfileUiState
import com.example.ppim.domain.profile.ProfileViewData
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.domain.profile.USER_PROFILE_UNAVAILABLE_CODE
import com.example.ppim.domain.profile.capabilitiesForVerifiedProfile
import com.example.ppim.domain.profile.hasAuthoritativeGroupContract
import com.example.ppim.domain.profile.resolveRelationshipState
import com.example.ppim.domain.profile.terminalProfileFailure
import com.example.ppim.domain.profile.toProfileViewData
import com.example.ppim.domain.profile.toViewData
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Only seeds reached from these origins are shown as verified; seeds from any other origin are
 * shown with verified = false.
 */
private val VERIFIED_SEED_ORIGINS = setOf(ProfileOrigin.SEARCH, ProfileOrigin.QR_SCAN)

/**
 * 用户资料页 ViewModel。
 */
@HiltViewModel
class UserProfileViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val profileRepository: ProfileRepository,
    private val friendRepository: FriendRepository,
    private val chatRepository: ChatRepository,
    private val accountManager: AccountManager,
    val configManager: ConfigManager,
) : ViewModel() {

    // Starts as Initializing and stays there until initialize publishes a seed, content, denial or
    // error.
    private val _uiState = MutableStateFlow<ProfileUiState>(ProfileUiState.Initializing)
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()
    // Records the requestId that initialize has already handled; it is set only after
    // currentRequest succeeds.
    private var initializedRequestId: String? = null
    // Incremented by each load; a fetch whose captured generation no longer matches this value is
    // discarded by isCurrent.
    private var loadGeneration: Long = 0L
    // Holds the running load so the next load can cancel it.
    private var loadJob: Job? = null
    // Holds the presence collector; observeFriend replaces it and stopPresenceObservation cancels
    // and clears it.
    private var observeFriendJob: Job? = null

    // Online flag of the shown friend; it is null whenever presence is not observed or the
    // observed friend row emits null.
    private val _observedFriendOnline = MutableStateFlow<Boolean?>(null)
    val observedFriendOnline: StateFlow<Boolean?> = _observedFriendOnline.asStateFlow()

    /** 当前页面展示对象的 userId */
    val targetUserId: Int get() = savedStateHandle["userId"] ?: 0

    // Follows the current account's dynamicPostEnabled and defaults to true when there is no
    // account; the Eagerly start with a synchronous initial value makes it readable before anyone
    // collects.
    val dynamicPostEnabled = accountManager.currentAccountFlow
        .map { it?.dynamicPostEnabled ?: true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, accountManager.getCurrentAccount()?.dynamicPostEnabled ?: true)

    init {
        // Three collectors that live as long as the ViewModel; each reloads only when its event
        // names the shown user or group, and does nothing when currentRequest is null.
        viewModelScope.launch {
            chatRepository.friendProfileChangedEvent.collect { changedUserId ->
                val request = currentRequest()
                if (request != null && request.userId == changedUserId) {
                    refreshCurrentRequest()
                }
            }
        }
        viewModelScope.launch {
            chatRepository.groupSettingsChangedEvent.collect { changedGroupId ->
                val request = currentRequest()
                if (request?.groupId == changedGroupId) {
                    refreshCurrentRequest()
                }
            }
        }
        viewModelScope.launch {
            chatRepository.groupMemberProfileChangedEvent.collect { changedGroupId ->
                if (currentRequest()?.groupId == changedGroupId) refreshCurrentRequest()
            }
        }
    }

    // Must be called once the route is known; later calls for the same requestId return at once,
    // so the seed and first load are applied once per ViewModel instance.
    fun initialize(routeSeedJson: String?) {
        // Without a non-blank requestId there is nothing to load, and the state stays
        // Initializing.
        val requestId = savedStateHandle.get<String>("requestId")?.takeIf { it.isNotBlank() } ?: return
        if (initializedRequestId == requestId) return
        val seedKey = ProfileNavigationRequest.seedStateKey(requestId)
        // The route seed is written into saved state only if none is stored yet and only if it
        // decodes and describes targetUserId, so a seed for another user is dropped. Later loads
        // read it back through currentRequest.
        if (savedStateHandle.get<String>(seedKey) == null && routeSeedJson != null) {
            ProfileSeedCodec.decode(routeSeedJson)?.takeIf { it.id == targetUserId }?.let {
                savedStateHandle[seedKey] = ProfileSeedCodec.encode(it)
            }
        }
        val request = currentRequest()
        // A request with a missing owner, userId or requestId, an unknown origin, or rejected by
        // the ProfileNavigationRequest constructor ends in a non-retryable error.
        if (request == null) {
            _uiState.value = ProfileUiState.Error("资料访问上下文已失效", canRetry = false)
            return
        }
        // Set before the account check, so a repeated call after an account mismatch also returns
        // early.
        initializedRequestId = requestId
        // If another account is signed in than the one that opened the page, nothing is shown or
        // loaded.
        if (accountManager.userId != request.ownerAccountId) {
            _uiState.value = ProfileUiState.Error("账号已切换，请重新进入资料页", canRetry = false)
            return
        }
        // A seed gives an immediate preview. refreshing then stays true only when the plan is not
        // USE_SEED. For example, with plan FETCH_FRIEND the preview shows refreshing = true until
        // loadFriend publishes.
        request.seed?.let { seed ->
            val access = if (request.relationship == RelationshipState.BLOCKED_BY_ME)
                ProfileAccessLevel.BLOCKED else ProfileAccessLevel.PUBLIC_PREVIEW
            showContent(seed.toViewData(request.relationship), access, verified = request.origin in VERIFIED_SEED_ORIGINS)
            (_uiState.value as? ProfileUiState.Content)?.let {
                _uiState.value = it.copy(refreshing = ProfileLoadPlanResolver.resolve(request) != ProfileLoadPlan.USE_SEED)
            }
        }
        // Runs even for USE_SEED, where showSeedOrContextError republishes the seed with
        // refreshing false.
        load(request)
    }

    // Keeps visible content with refreshing = true, or goes back to Initializing, then reloads. It
    // does nothing if the request cannot be rebuilt or the account changed.
    fun retry() {
        val request = currentRequest() ?: return
        if (accountManager.userId != request.ownerAccountId) return
        val currentContent = _uiState.value as? ProfileUiState.Content
        _uiState.value = currentContent?.copy(refreshing = true) ?: ProfileUiState.Initializing
        load(request)
    }

    // Same steps as retry; used by the change-event collectors and by setFriendRemark.
    private fun refreshCurrentRequest() {
        val request = currentRequest() ?: return
        if (accountManager.userId != request.ownerAccountId) return
        val currentContent = _uiState.value as? ProfileUiState.Content
        _uiState.value = currentContent?.copy(refreshing = true) ?: ProfileUiState.Initializing
        load(request)
    }

    private fun load(request: ProfileNavigationRequest) {
        // Cancelling the old job and bumping the generation together ensure that only the newest
        // load publishes. The generation check also drops a result from a fetch that returns
        // despite cancellation.
        loadJob?.cancel()
        val generation = ++loadGeneration
        loadJob = viewModelScope.launch {
            when (ProfileLoadPlanResolver.resolve(request)) {
                ProfileLoadPlan.FETCH_SELF -> loadSelf(request, generation)
                ProfileLoadPlan.FETCH_FRIEND -> loadFriend(request, generation)
                ProfileLoadPlan.FETCH_GROUP -> loadGroup(request, generation)
                ProfileLoadPlan.CHECK_RELATIONSHIP -> checkRelationshipAndContinue(request, generation)
                ProfileLoadPlan.USE_SEED -> showSeedOrContextError(request, generation)
            }
        }
    }

    // Success counts only when the returned id equals request.userId; any other outcome goes to
    // showFailure.
    private suspend fun loadSelf(request: ProfileNavigationRequest, generation: Long) {
        val result = profileRepository.getSelf()
        if (!isCurrent(request, generation)) return
        val data = result.data
        if (result.isSuccess && data != null && data.id == request.userId) {
            showContent(data.toProfileViewData(), ProfileAccessLevel.SELF, true)
        } else {
            showFailure(result, request)
        }
    }

    // A success is shown at FRIEND_FULL, which starts presence. USER_PROFILE_UNAVAILABLE_CODE with
    // a seed falls back to a NOT_FRIEND seed preview; without a seed that code goes to showFailure
    // like any other error.
    private suspend fun loadFriend(request: ProfileNavigationRequest, generation: Long) {
        val result = profileRepository.getFriend(request.userId)
        if (!isCurrent(request, generation)) return
        val data = result.data
        if (result.isSuccess && data != null && data.id == request.userId) {
            showContent(data.toProfileViewData(), ProfileAccessLevel.FRIEND_FULL, true)
        } else if (result.code == USER_PROFILE_UNAVAILABLE_CODE && request.seed != null) {
            showSeedOrContextError(request.copy(relationship = RelationshipState.NOT_FRIEND), generation)
        } else {
            showFailure(result, request)
        }
    }

    private suspend fun loadGroup(request: ProfileNavigationRequest, generation: Long) {
        // currentRequest maps a groupId of zero or less to null, so such a request ends here with
        // a non-retryable error.
        val groupId = request.groupId ?: run {
            _uiState.value = ProfileUiState.Error("群资料上下文已失效", canRetry = false)
            return
        }
        val result = profileRepository.getGroupMember(groupId, request.userId)
        if (!isCurrent(request, generation)) return
        val member = result.data
        if (!result.isSuccess || member == null) {
            showFailure(result, request)
            return
        }
        // A member without the authoritative group contract is denied instead of shown, and
        // presence stops.
        if (!member.hasAuthoritativeGroupContract(request.userId)) {
            _uiState.value = ProfileUiState.Denied("当前服务版本暂不支持查看成员资料")
            stopPresenceObservation()
            return
        }
        // The self flag compares the member id with the owner account, and the blocked flag is
        // passed as false.
        val relationship = resolveRelationshipState(
            member.relationship_state, member.profile_contract_version, member.id == request.ownerAccountId, member.is_friend, false
        )
        val groupData = member.toProfileViewData(relationship)
        // The group view is published first; GROUP_FULL never starts presence.
        showContent(groupData, ProfileAccessLevel.GROUP_FULL, true)
        // Only a FRIEND relationship triggers the extra friend fetch. Its remark, creation time
        // and recent posts are merged into the group view at the same access level. A failed
        // friend fetch leaves the group view as it is.
        if (relationship == RelationshipState.FRIEND) {
            val friendResult = profileRepository.getFriend(request.userId)
            if (!isCurrent(request, generation)) return
            friendResult.data?.takeIf { friendResult.isSuccess }?.let { friend ->
                showContent(groupData.copy(remark = friend.remark, createdAt = friend.created_at,
                    relationship = RelationshipState.FRIEND, recentDynamicPosts = friend.recent_dynamic_posts),
                    ProfileAccessLevel.GROUP_FULL, true)
            }
        }
    }

    // Resolves the relationship with the server, stores it, then dispatches again on the updated
    // request.
    private suspend fun checkRelationshipAndContinue(request: ProfileNavigationRequest, generation: Long) {
        val result = profileRepository.checkRelationship(request.userId)
        if (!isCurrent(request, generation)) return
        val relation = result.data
        // A failed check does not go to showFailure; it falls back to the seed, or to a context
        // error if there is no seed.
        if (!result.isSuccess || relation == null) {
            showSeedOrContextError(request, generation)
            return
        }
        // A missing contract version counts as 0, so any version below 2 falls back to the seed
        // instead of using the reply.
        if ((relation.profile_contract_version ?: 0) < 2) {
            showSeedOrContextError(request, generation)
            return
        }
        val relationship = resolveRelationshipState(
            relation.relationship_state, relation.profile_contract_version, relation.is_self, relation.is_friend, relation.is_blocked
        )
        if (relationship == RelationshipState.UNKNOWN) {
            showSeedOrContextError(request, generation)
            return
        }
        val resolved = request.copy(relationship = relationship)
        // Later calls to currentRequest read this value in place of the route relationship, so
        // refreshes skip straight to the resolved plan.
        savedStateHandle["resolvedRelationship"] = relationship.wireValue
        when (ProfileLoadPlanResolver.resolve(resolved)) {
            ProfileLoadPlan.FETCH_SELF -> loadSelf(resolved, generation)
            ProfileLoadPlan.FETCH_FRIEND -> loadFriend(resolved, generation)
            ProfileLoadPlan.FETCH_GROUP -> loadGroup(resolved, generation)
            ProfileLoadPlan.USE_SEED -> showSeedOrContextError(resolved, generation)
            // Dispatching CHECK_RELATIONSHIP again would repeat this check, so it falls back to
            // the seed like USE_SEED.
            ProfileLoadPlan.CHECK_RELATIONSHIP -> showSeedOrContextError(resolved, generation)
        }
    }

    // Shows the seed as a preview, at BLOCKED access for BLOCKED_BY_ME and PUBLIC_PREVIEW
    // otherwise. Without a seed it shows a non-retryable error and stops presence.
    private fun showSeedOrContextError(request: ProfileNavigationRequest, generation: Long) {
        if (!isCurrent(request, generation)) return
        val seed = request.seed ?: run {
            _uiState.value = ProfileUiState.Error("资料上下文已失效，请重新进入", canRetry = false)
            stopPresenceObservation()
            return
        }
        val access = if (request.relationship == RelationshipState.BLOCKED_BY_ME)
            ProfileAccessLevel.BLOCKED else ProfileAccessLevel.PUBLIC_PREVIEW
        showContent(seed.toViewData(request.relationship), access, verified = request.origin in VERIFIED_SEED_ORIGINS)
    }

    // Stops presence, then chooses the state in order: a terminal state from
    // terminalProfileFailure for the code; otherwise the current content with refreshing cleared;
    // otherwise a retryable error. A blank message is treated as absent.
    private fun <T> showFailure(result: ProfileApiResult<T>, request: ProfileNavigationRequest) {
        stopPresenceObservation()
        _uiState.value = terminalProfileFailure(result.code, result.message?.ifBlank { null })
            ?: (_uiState.value as? ProfileUiState.Content)?.copy(refreshing = false)
            ?: ProfileUiState.Error(result.message?.ifBlank { null } ?: "加载失败", canRetry = true)
        L.w("PROFILE: load failed code=${result.code} reason=${result.reason} origin=${request.origin.wireValue}")
    }

    private fun showContent(
        profile: ProfileViewData,
        accessLevel: ProfileAccessLevel,
        verified: Boolean,
    ) {
        // A deactivated profile has its personal fields blanked, its nickname replaced and its
        // relationship forced to NOT_FRIEND before capabilities are computed, so capabilities
        // never see a friend relationship for it.
        val visibleProfile = if (profile.isDeactivated) profile.copy(
            username = null, nickname = "账号已注销", remark = null,
            avatarStorageKey = null, description = null, sex = null, birthday = null,
            relationship = RelationshipState.NOT_FRIEND,
            recentDynamicPosts = null
        ) else profile
        val capabilities = capabilitiesForVerifiedProfile(
            access = accessLevel,
            relationship = visibleProfile.relationship,
            isDeactivated = visibleProfile.isDeactivated,
            verified = verified
        )
        _uiState.value = ProfileUiState.Content(
            profile = visibleProfile, access = accessLevel,
            verified = verified, capabilities = capabilities, refreshing = false
        )
        // Presence is observed only for a non-deactivated profile at FRIEND_FULL; any other
        // access, including GROUP_FULL, stops it.
        if (visibleProfile.isDeactivated || accessLevel != ProfileAccessLevel.FRIEND_FULL) {
            stopPresenceObservation()
        } else {
            // Each FRIEND_FULL publish restarts the collector, because observeFriend cancels the
            // previous one.
            observeFriend(visibleProfile.id)
        }
    }

    // Mirrors the friend row's online flag; a null row emission clears it to null.
    private fun observeFriend(userId: Int) {
        observeFriendJob?.cancel()
        observeFriendJob = viewModelScope.launch {
            friendRepository.observeFriend(userId).collect { friend ->
                _observedFriendOnline.value = friend?.online
            }
        }
    }

    private fun stopPresenceObservation() {
        observeFriendJob?.cancel()
        observeFriendJob = null
        _observedFriendOnline.value = null
    }

    // A result is current only if it is the newest generation, its owner is still signed in, and
    // saved state still holds the same requestId.
    private fun isCurrent(request: ProfileNavigationRequest, generation: Long): Boolean =
        generation == loadGeneration &&
            accountManager.userId == request.ownerAccountId &&
            savedStateHandle.get<String>("requestId") == request.requestId

    // Rebuilt from saved state on each call instead of cached, so it reflects the stored seed and
    // any resolved relationship. Any missing required key or unknown origin returns null, and an
    // exception from the constructor also becomes null.
    private fun currentRequest(): ProfileNavigationRequest? {
        val owner = savedStateHandle.get<Int>("ownerAccountId") ?: return null
        val userId = savedStateHandle.get<Int>("userId") ?: return null
        val requestId = savedStateHandle.get<String>("requestId") ?: return null
        val origin = ProfileOrigin.fromWireValue(savedStateHandle.get("origin")) ?: return null
        // A groupId of zero or less is treated as no group.
        val groupId = savedStateHandle.get<Int>("groupId")?.takeIf { it > 0 }
        // The resolved relationship takes priority over the route's value, and an unreadable value
        // becomes UNKNOWN.
        val initial = RelationshipState.fromWireValue(
            savedStateHandle.get<String>("resolvedRelationship")
                ?: savedStateHandle.get("relationship")
        ) ?: RelationshipState.UNKNOWN
        val seed = ProfileSeedCodec.decode(savedStateHandle[ProfileNavigationRequest.seedStateKey(requestId)])
        return runCatching {
            ProfileNavigationRequest(requestId, owner, userId, origin, groupId, seed, initial)
        }.getOrNull()
    }

    // On success it reloads the current request, whichever userId was edited, so a new remark
    // appears; other Resource states are ignored.
    fun setFriendRemark(userId: Int, remark: String, onSuccess: (String?) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            friendRepository.setFriendRemark(userId, remark).collect { r ->
                when (r) {
                    is Resource.Success -> {
                        refreshCurrentRequest()
                        onSuccess(r.message)
                    }
                    is Resource.Error   -> onError(r.message!!)
                    else -> {}
                }
            }
        }
    }

    // Only forwards the result to the callbacks. Unlike setFriendRemark it does not reload the
    // profile, and neither do deleteFriend or blockFriend below.
    fun sendFriendRequest(userId: Int, message: String, onSuccess: (String?) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            friendRepository.sendFriendRequest(userId, message).collect { r ->
                when (r) {
                    is Resource.Success -> onSuccess(r.message)
                    is Resource.Error   -> onError(r.message!!)
                    else -> {}
                }
            }
        }
    }

    fun deleteFriend(userId: Int, onSuccess: (String?) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            friendRepository.deleteFriend(userId).collect { r ->
                when (r) {
                    is Resource.Success -> onSuccess(r.message)
                    is Resource.Error   -> onError(r.message!!)
                    else -> {}
                }
            }
        }
    }

    fun blockFriend(
        userId: Int,
        onSuccess: (String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            friendRepository.blockFriend(userId).collect { r ->
                when (r) {
                    is Resource.Success -> onSuccess(r.message)
                    is Resource.Error   -> onError(r.message!!)
                    else -> {}
                }
            }
        }
    }

    /**
     * 开始聊天 — 优先复用已有会话，错误通过 onError 回调返回。
     */
    fun startChat(
        userId: Int,
        onNavigate: (conversationId: Int, peerId: Int) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Reuses an existing conversation and navigates with peerId 0. Otherwise it creates one
        // and navigates with the returned pair of conversation id and peer id. An exception from
        // either step is reported through onError, with a default message when it has none.
        viewModelScope.launch {
            try {
                val existingId = chatRepository.getConversationIdByPeerId(userId)
                if (existingId != null) {
                    onNavigate(existingId, 0)
                    return@launch
                }
                when (val result = chatRepository.startConversation(userId)) {
                    is Resource.Success -> result.data!!.let { onNavigate(it.first, it.second) }
                    is Resource.Error   -> onError(result.message!!)
                    else -> {}
                }
            } catch (e: Exception) {
                onError(e.message ?: "创建对话失败")
            }
        }
    }
}

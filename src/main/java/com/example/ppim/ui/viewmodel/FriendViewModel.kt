/*
 * Holds the state for the friends screens as StateFlows: the local friend list filtered by a
 * keyword, remote user search results, paged friend requests, unread counts and the block list.
 * Each action launches a coroutine in viewModelScope and collects a repository Flow of Resource.
 * It writes loading flags and results into mutable backing flows, which the UI reads through
 * read-only views. Reloads of search, requests and blocks keep their Job so a new call cancels the
 * previous one, and only the latest load writes state. Server events reach the lists only after
 * observeFriendRequestEvents or observeBlockEvents has been called, while mutations report back
 * through onSuccess and onError callbacks.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.remote.dto.FriendRequestsResponse
import com.example.ppim.data.remote.dto.UserSearchItemDto
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.blockFriend
import com.example.ppim.data.repository.deleteFriend
import com.example.ppim.data.repository.handleFriendRequest
import com.example.ppim.data.repository.searchUser
import com.example.ppim.data.repository.sendFriendRequest
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.resolveRelationshipState
import com.example.ppim.domain.profile.toProfileSeed
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class FriendViewModel @Inject constructor(
    private val friendRepository: FriendRepository,
    private val chatRepository: ChatRepository,
    val configManager: ConfigManager,
    internal val accountManager: AccountManager
) : ViewModel() {

    // Loaded synchronously so the first emitted state already holds the cached friends.
    private val preloadedFriends = runBlocking(Dispatchers.IO) {
        friendRepository.getFriendListOnce()
    }

    /**
     * Eagerly starts collecting as soon as the ViewModel is created. The preloaded snapshot stays
     * the value until the repository Flow first emits, and filteredFriends uses the same snapshot
     * as its initial value.
     */
    val friendList: StateFlow<List<FriendEntity>> = friendRepository.getFriendList()
        .stateIn(viewModelScope, SharingStarted.Eagerly, preloadedFriends)

    private val _searchKeyword = MutableStateFlow("")
    val searchKeyword: StateFlow<String> = _searchKeyword.asStateFlow()

    /**
     * Recomputes whenever the friend list or the keyword changes. The four fields are joined with
     * spaces, null ones skipped, and matched as a lowercase substring. For example, keyword "AL"
     * matches nickname "Alice" because "alice" contains "al". The space join also lets "bo sm"
     * match remark "Bo" plus nickname "Smith". A keyword of only whitespace counts as blank and
     * returns the whole list.
     */
    val filteredFriends: StateFlow<List<FriendEntity>> = combine(friendList, searchKeyword) { friends, keyword ->
        if (keyword.isBlank()) {
            friends
        } else {
            friends.filter { friend ->
                val searchText = listOfNotNull(
                    friend.remark,
                    friend.nickname,
                    friend.username,
                    friend.description
                ).joinToString(separator = " ").lowercase()
                searchText.contains(keyword.lowercase())
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, preloadedFriends)

    internal val _searchResults = MutableStateFlow<List<UserSearchItemDto>>(emptyList())
    val searchResults: StateFlow<List<UserSearchItemDto>> = _searchResults.asStateFlow()

    internal val _searchLoading = MutableStateFlow(false)
    val searchLoading: StateFlow<Boolean> = _searchLoading.asStateFlow()

    internal val _friendRequests = MutableStateFlow<FriendRequestsResponse?>(null)
    val friendRequests: StateFlow<FriendRequestsResponse?> = _friendRequests.asStateFlow()

    internal val _requestsLoading = MutableStateFlow(false)
    val requestsLoading: StateFlow<Boolean> = _requestsLoading.asStateFlow()

    internal val _requestsLoadingMore = MutableStateFlow(false)
    val requestsLoadingMore: StateFlow<Boolean> = _requestsLoadingMore.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the upstream running for 5 seconds after the last collector
     * leaves. The count reads 0 until the first emission.
     */
    val unreadRequestCount: StateFlow<Int> = chatRepository.getFriendRequestUnreadCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    val groupInviteUnreadCount: StateFlow<Int> = chatRepository.getGroupInviteUnreadCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    internal val _blocks = MutableStateFlow<List<FriendDto>>(emptyList())
    val blocks: StateFlow<List<FriendDto>> = _blocks.asStateFlow()

    internal val _blocksLoading = MutableStateFlow(false)
    val blocksLoading: StateFlow<Boolean> = _blocksLoading.asStateFlow()

    fun updateSearchKeyword(keyword: String) {
        _searchKeyword.value = keyword
    }

    /**
     * Tracks the in-flight remote search, so a newer keyword cancels the older request before its
     * results can overwrite newer ones.
     */
    private var searchUserJob: Job? = null

    fun searchUser(keyword: String) {
        // A blank keyword makes no network call: it cancels any pending search first so it can't
        // write later, then clears the results and the spinner.
        if (keyword.isBlank()) {
            searchUserJob?.cancel()
            _searchLoading.value = false
            _searchResults.value = emptyList()
            return
        }
        searchUserJob?.cancel()
        searchUserJob = viewModelScope.launch {
            // On error the results are cleared and a toast appears only for a non-blank message,
            // but the failure is logged either way.
            friendRepository.searchUser(keyword).collectResource(
                onLoading = { _searchLoading.value = true },
                onSuccess = { results ->
                    _searchResults.value = results
                    _searchLoading.value = false
                },
                onError = { msg ->
                    _searchResults.value = emptyList()
                    _searchLoading.value = false
                    if (!msg.isNullOrBlank()) PPToastManager.showWarning(msg)
                    L.e("FRIEND_VM: Search failed: $msg")
                }
            )
        }
    }

    fun createSearchProfileRequest(user: UserSearchItemDto): ProfileNavigationRequest? {
        // Returns null when no account id is available. Otherwise the request carries origin
        // SEARCH, a profile seed from the search item, and a relationship derived from its state,
        // contract version and self/friend/blocked flags.
        val me = accountManager.getUserId() ?: return null
        return ProfileNavigationRequest.create(
            ownerAccountId = me,
            userId = user.id,
            origin = ProfileOrigin.SEARCH,
            seed = user.toProfileSeed(),
            relationship = resolveRelationshipState(
                relationshipState = user.relationship_state,
                contractVersion = user.profile_contract_version,
                isSelf = user.is_self,
                isFriend = user.is_friend,
                isBlocked = user.is_blocked
            )
        )
    }

    fun sendFriendRequest(
        userId: Int,
        message: String,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // This launch is not held in a Job, so repeated calls run side by side. Loading is
        // ignored, so callers track their own progress.
        viewModelScope.launch {
            friendRepository.sendFriendRequest(userId, message).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        L.d("FRIEND_VM: Request sent")
                        onSuccess(result.message)
                    }
                    is Resource.Error -> {
                        L.e("FRIEND_VM: Request failed: ${result.message}")
                        onError(result.message!!)
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }

    /**
     * The observer jobs prevent a second subscription while one is active, and the load jobs let a
     * new load cancel the one before it.
     */
    private var friendRequestEventJob: Job? = null
    private var loadFriendRequestsJob: Job? = null
    private var loadBlocksJob: Job? = null
    private var blockEventsJob: Job? = null

    fun observeFriendRequestEvents() {
        // Calling this again while the collector is active does nothing, so each event triggers
        // only one reload.
        if (friendRequestEventJob?.isActive == true) return
        friendRequestEventJob = viewModelScope.launch {
            chatRepository.getFriendRequestEvent().collect {
                L.d("FRIEND_VM: Friend request event received, reloading list")
                loadFriendRequests()
            }
        }
    }

    /**
     * Fetches the first page with no cursor and replaces the whole response, dropping pages added
     * by loadMoreFriendRequests. On error the previous value stays.
     */
    fun loadFriendRequests() {
        loadFriendRequestsJob?.cancel()
        loadFriendRequestsJob = viewModelScope.launch {
            friendRepository.getFriendRequests().collectResource(
                onLoading = { _requestsLoading.value = true },
                onSuccess = { result ->
                    _friendRequests.value = result
                    _requestsLoading.value = false
                    L.d("FRIEND_VM: Requests loaded (sentHasMore=${result.sent_has_more}, receivedHasMore=${result.received_has_more})")
                },
                onError = { msg ->
                    _requestsLoading.value = false
                    L.e("FRIEND_VM: Requests load failed: $msg")
                }
            )
        }
    }

    fun loadMoreFriendRequests(received: Boolean) {
        // Skips the call while a full reload or another page fetch is running.
        if (_requestsLoadingMore.value || _requestsLoading.value) return
        val current = _friendRequests.value ?: return
        val hasMore = if (received) current.received_has_more else current.sent_has_more
        // has_more must be exactly true, so null counts as no more pages.
        if (hasMore != true) return

        // The cursor is the id of the last item in the chosen list. For example, received ids [30,
        // 25, 20] give receivedBeforeId 20 and sentBeforeId null.
        val lastId = if (received) current.received.lastOrNull()?.id else current.sent.lastOrNull()?.id
        lastId ?: return

        // This launch is not held in a Job, so loadFriendRequests does not cancel it.
        viewModelScope.launch {
            friendRepository.getFriendRequests(
                sentBeforeId = if (received) null else lastId,
                receivedBeforeId = if (received) lastId else null
            ).collectResource(
                onLoading = { _requestsLoadingMore.value = true },
                onSuccess = { additional ->
                    val existing = _friendRequests.value ?: current
                    // Append the next page, dropping entries already present by id.
                    val merged = if (received) {
                        // distinctBy keeps the first occurrence. Existing ids [30, 25, 20] plus a
                        // page of [20, 15] become [30, 25, 20, 15]. received_has_more comes from
                        // the new page, and the sent side keeps its existing values.
                        val mergedReceived = (existing.received + additional.received).distinctBy { it.id }
                        existing.copy(
                            received = mergedReceived,
                            received_has_more = additional.received_has_more
                        )
                    } else {
                        // Mirrors the received branch. The received list and its has_more flag
                        // stay as they were.
                        val mergedSent = (existing.sent + additional.sent).distinctBy { it.id }
                        existing.copy(
                            sent = mergedSent,
                            sent_has_more = additional.sent_has_more
                        )
                    }
                    _friendRequests.value = merged
                    _requestsLoadingMore.value = false
                    L.d("FRIEND_VM: More requests loaded, received=$received")
                },
                onError = { msg ->
                    _requestsLoadingMore.value = false
                    L.e("FRIEND_VM: Load more requests failed: $msg")
                }
            )
        }
    }

    fun handleFriendRequest(
        requestId: Int,
        agree: Boolean,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // On success the request list is reloaded before onSuccess runs, so the handled request's
        // new state is fetched from the server.
        viewModelScope.launch {
            friendRepository.handleFriendRequest(requestId, agree).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        L.d("FRIEND_VM: Request handled")
                        loadFriendRequests()
                        onSuccess(result.message)
                    }
                    is Resource.Error -> {
                        L.e("FRIEND_VM: Handle failed: ${result.message}")
                        onError(result.message!!)
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun observeBlockEvents() {
        // Calling this again while the collector is active does nothing.
        if (blockEventsJob?.isActive == true) return
        blockEventsJob = viewModelScope.launch {
            chatRepository.getFriendRelationChangedEvent().collect { evt ->
                val currentUserId = accountManager.getUserId()
                val isRecipient = currentUserId != null && evt.recipientUserId == currentUserId
                if (!isRecipient) return@collect
                val shouldRefresh = shouldRefreshBlacklistForRelationAction(evt.action)
                if (shouldRefresh) loadBlocks()
            }
        }
    }

    /**
     * Cancels any earlier load, like loadFriendRequests. On error the old list stays.
     */
    fun loadBlocks() {
        loadBlocksJob?.cancel()
        loadBlocksJob = viewModelScope.launch {
            friendRepository.getBlocks().collectResource(
                onLoading = { _blocksLoading.value = true },
                onSuccess = { result ->
                    _blocks.value = result
                    _blocksLoading.value = false
                    L.d("FRIEND_VM: Blocks loaded: ${result.size}")
                },
                onError = { msg ->
                    _blocksLoading.value = false
                    L.e("FRIEND_VM: Blocks load failed: $msg")
                }
            )
        }
    }

    fun blockFriend(userId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        // Blocking does not reload the block list itself. The list updates only through a
        // "blocked" event seen by observeBlockEvents or through a later loadBlocks call.
        viewModelScope.launch {
            friendRepository.blockFriend(userId).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        L.d("FRIEND_VM: Friend blocked")
                        onSuccess(result.message)
                    }
                    is Resource.Error -> {
                        L.e("FRIEND_VM: Block failed: ${result.message}")
                        onError(result.message!!)
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun unblockFriend(userId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        // On success the block list is reloaded before onSuccess, so the unblocked user drops out
        // of it.
        viewModelScope.launch {
            friendRepository.unblockFriend(userId).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        L.d("FRIEND_VM: Friend unblocked")
                        loadBlocks()
                        onSuccess(result.message)
                    }
                    is Resource.Error -> {
                        L.e("FRIEND_VM: Unblock failed: ${result.message}")
                        onError(result.message!!)
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun deleteFriend(userId: Int, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        // On success the block list is reloaded before onSuccess runs.
        viewModelScope.launch {
            friendRepository.deleteFriend(userId).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        L.d("FRIEND_VM: Friend deleted")
                        loadBlocks()
                        onSuccess(result.message)
                    }
                    is Resource.Error -> {
                        L.e("FRIEND_VM: Delete failed: ${result.message}")
                        onError(result.message!!)
                    }
                    is Resource.Loading -> {}
                }
            }
        }
    }
}

/**
 * Uses an exact, case-sensitive match on four action strings. Any other action, such as "Blocked"
 * or an unknown value, returns false, and the block list is not refetched.
 */
internal fun shouldRefreshBlacklistForRelationAction(action: String): Boolean {
    return action == "blocked" ||
        action == "unblocked" ||
        action == "remark_changed" ||
        action == "deleted"
}

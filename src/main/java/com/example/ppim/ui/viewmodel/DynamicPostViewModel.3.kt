package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.remote.ws.FriendRequestEvent
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DynamicPostViewModel(
    private val chatRepository: ChatRepository,
    private val wsManager: WsManager
) : ViewModel() {
    private val _friendsFeed = MutableStateFlow(DynamicPostFeedState())
    /**
     * Favorites start uninitialized so ensureLoaded fetches them on first open.
     */
    private val _favoritesFeed = MutableStateFlow(DynamicPostFeedState(initialized = false))
    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    private val _friends = MutableStateFlow<List<FriendDto>>(emptyList())
    private val _draftMedia = MutableStateFlow<List<DynamicPostMediaItem>>(emptyList())
    private val _uploading = MutableStateFlow(false)
    private val _publishing = MutableStateFlow(false)
    private val _commenting = MutableStateFlow(false)
    private val _likeMutating = MutableStateFlow(false)
    private val _favoriteMutating = MutableStateFlow(false)
    private val _redDot = MutableStateFlow(DynamicPostRedDot(false, 0L))
    private val _interactions = MutableStateFlow<List<DynamicPostInteractionItem>>(emptyList())
    private val _interactionsLoading = MutableStateFlow(false)
    private val _interactionsError = MutableStateFlow<String?>(null)
    private val _interactionsHasMore = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    private val tombstones = mutableMapOf<String, Long>()
    private val pendingDeletions = mutableSetOf<String>()
    private val pendingLikeMutations = mutableMapOf<String, PendingDynamicPostLikeMutation>()
    private val versions = mutableMapOf<String, Long>()
    private val likedStateRevisions = mutableMapOf<String, Long>()
    private var draftUploadJob: Job? = null
    private var publishJob: Job? = null
    private var friendsGeneration = 0L
    private var likeMutationGeneration = 0L
    private var redDotGeneration = 0L
    private var interactionsCursor: String? = null
    private var interactionsInitialized = false
    private var interactionsRefreshPending = false
    private var interactionsRefreshPendingAcknowledgeRead = false

    /**
     * Feed loads compare both epochs before and after their network call. Only
     * clearAllAccountState advances authorizationEpoch.
     */
    @Volatile private var sessionEpoch = 0L
    private var authorizationEpoch = 0L
    @Volatile private var friendsFeedVisible = false
    @Volatile private var interactionsVisible = false

    init {
        observeDynamicPostEvents()
        observeConnectionRecovery()
    }

    private fun observeDynamicPostEvents() {
        viewModelScope.launch {
            chatRepository.dynamicPostEvent.collect { event ->
                when (event) {
                    is ChatRepository.DynamicPostWsEvent.Created -> {
                        prependPost(event.post)
                        // The author's feed is prepended only if it is already cached; no entry is
                        // created for an author whose feed was never opened.
                        _userFeeds.value[event.post.author.id]?.let { state ->
                            updateUserState(event.post.author.id) { 
                                it.copy(items = listOf(event.post) + it.items) 
                            }
                        }
                    }
                    is ChatRepository.DynamicPostWsEvent.Deleted -> {
                        removePost(event.postId)
                    }
                    is ChatRepository.DynamicPostWsEvent.CommentCreated -> {
                        updateCommentCount(event.postId, event.commentCount)
                        // Comments are applied only to the post open in detail; other posts just
                        // get the new count.
                        if (_detail.value.post?.id == event.postId) {
                            _detail.update { it.copy(comments = it.comments + event.comment) }
                        }
                    }
                    is ChatRepository.DynamicPostWsEvent.CommentDeleted -> {
                        updateCommentCount(event.postId, event.commentCount)
                        if (_detail.value.post?.id == event.postId) {
                            _detail.update { detail -> detail.copy(comments = detail.comments.filterNot { it.id == event.commentId }) }
                        }
                    }
                    is ChatRepository.DynamicPostWsEvent.LikeChanged -> {
                        markLike(
                            postId = event.postId,
                            liked = event.liked,
                            count = event.likeCount,
                            revision = event.stateRevision
                        )
                    }
                    is ChatRepository.DynamicPostWsEvent.FavoriteChanged -> {
                        markFavorite(event.postId, event.favorited, event.likeCount, event.favoriteCount)
                        // Favoriting inserts the post into the feeds, and unfavoriting removes it.
                        if (event.favorited) prependPost(event.post) else removePost(event.postId)
                    }
                    is ChatRepository.DynamicPostWsEvent.Invalid -> {
                        _message.value = event.message
                    }
                }
            }
        }
        viewModelScope.launch {
            chatRepository.dynamicPostInteractionEvent.collect { event ->
                if (event is ChatRepository.DynamicPostInteractionWsEvent.Invalid) {
                    clearInteractionsSession(event.message)
                    return@collect
                }
                // Every event other than Invalid is handled as RedDotChanged.
                val redDot = (event as ChatRepository.DynamicPostInteractionWsEvent.RedDotChanged).redDot
                _redDot.value = redDot
                redDotGeneration += 1L
                if (interactionsVisible) {
                    clearInteractionUnreadIfAcknowledged()
                    // No second load is started while one is already running.
                    if (!_interactionsLoading.value) refreshInteractionsFirstPage()
                } else {
                    // When the list is not shown, the cached page is dropped and
                    // interactionsInitialized is cleared, so the next open starts from the first
                    // page.
                    interactionsInitialized = false
                    interactionsCursor = null
                    _interactionsHasMore.value = false
                    _interactions.value = emptyList()
                    _interactionsError.value = null
                }
            }
        }
        viewModelScope.launch {
            chatRepository.timelineAuthoritativeRefresh.collect {
                // The generation is bumped even when the feed is hidden. A reload is started only
                // when it is visible.
                state(DynamicPostFeedTab.Friends).update { it.copy(authoritativeRefreshGeneration = it.authoritativeRefreshGeneration + 1) }
                if (friendsFeedVisible) ensureLoaded(DynamicPostFeedTab.Friends)
            }
        }
        viewModelScope.launch {
            chatRepository.friendRequestEvent.collect { event ->
                when (event) {
                    is FriendRequestEvent.RequestAccepted -> {
                        // Bumped before each reload of the friend list.
                        friendsGeneration += 1
                        loadFriends()
                    }
                    is FriendRequestEvent.Connected,
                    is FriendRequestEvent.Disconnected -> Unit
                }
            }
        }
        viewModelScope.launch {
            chatRepository.friendRelationChangedEvent.collect {
                friendsGeneration += 1
                loadFriends()
                // Favorites are wiped and reloaded whatever is on screen, and the friends feed is
                // reloaded only when visible.
                _favoritesFeed.value = DynamicPostFeedState()
                state(DynamicPostFeedTab.Favorites).update { it.copy(authoritativeRefreshGeneration = it.authoritativeRefreshGeneration + 1) }
                refresh(DynamicPostFeedTab.Favorites)
                if (friendsFeedVisible) ensureLoaded(DynamicPostFeedTab.Friends)
            }
        }
    }

    private fun observeConnectionRecovery() {
        viewModelScope.launch {
            // Set while the socket is reconnecting, so the next CONNECTED state counts as a recovery.
            var wasReconnecting = false
            // The first emission is skipped. A recovery is only a direct RECONNECTING to CONNECTED
            // step, because wasReconnecting is reset on every other state.
            wsManager.connectionState.drop(1).collect { current ->
                val reconnected = wasReconnecting &&
                    current == WsManager.State.CONNECTED
                // Nothing happens when neither view is visible, and queued like mutations stay
                // queued until a later recovery.
                if (reconnected && (friendsFeedVisible || interactionsVisible)) {
                    // Queued like mutations are sent before the reloads are launched.
                    flushPendingLikeMutations()
                    if (friendsFeedVisible) refresh(DynamicPostFeedTab.Friends)
                    if (interactionsVisible) refreshInteractions(acknowledge = true)
                }
                wasReconnecting = current == WsManager.State.RECONNECTING
            }
        }
    }

    /**
     * Jobs are cancelled first so an upload or publish cannot write into the cleared state.
     */
    internal fun clearAllAccountState() {
        draftUploadJob?.cancel()
        draftUploadJob = null
        publishJob?.cancel()
        publishJob = null
        _friendsFeed.value = DynamicPostFeedState()
        _favoritesFeed.value = DynamicPostFeedState()
        _userFeeds.value = emptyMap()
        _detail.value = DynamicPostDetailState()
        _friends.value = emptyList()
        friendsGeneration += 1
        friendsFeedVisible = false
        interactionsVisible = false
        _draftMedia.value = emptyList()
        _uploading.value = false
        _publishing.value = false
        _commenting.value = false
        _likeMutating.value = false
        pendingLikeMutations.clear()
        likeMutationGeneration += 1
        _favoriteMutating.value = false
        _redDot.value = DynamicPostRedDot()
        redDotGeneration += 1
        _interactions.value = emptyList()
        _interactionsLoading.value = false
        _interactionsError.value = null
        _interactionsHasMore.value = false
        interactionsCursor = null
        interactionsInitialized = false
        interactionsRefreshPending = false
        interactionsRefreshPendingAcknowledgeRead = false
        _message.value = null
        tombstones.clear()
        pendingDeletions.clear()
        versions.clear()
        likedStateRevisions.clear()
        // Bumped last. Every in-flight refresh or loadMore compares against this value and
        // discards its result.
        authorizationEpoch += 1L
    }

    fun ensureLoaded(tab: DynamicPostFeedTab) {
        val current = state(tab).value
        if (!current.initialized && !current.refreshing) refresh(tab)
    }
    fun refresh(tab: DynamicPostFeedTab, acknowledgeView: Boolean = true, userInitiated: Boolean = false) {
        val targetState = state(tab)
        val generation = targetState.value.generation + 1L
        val expectedSessionEpoch = sessionEpoch
        val expectedAuthorizationEpoch = authorizationEpoch
        targetState.update {
            it.copy(
                nextCursor = null,
                initialized = false,
                refreshing = true,
                refreshIndicatorVisible = shouldShowDynamicPostRefreshIndicator(
                    hasContent = it.items.isNotEmpty(),
                    showPullIndicator = userInitiated,
                    alreadyVisible = it.refreshIndicatorVisible
                ),
                loadingMore = false,
                error = null,
                endMessage = null,
                generation = generation
            )
        }
        // The epochs and the generation are captured before launch so a late response can be
        // recognised. It is dropped if clearAllAccountState ran, the session changed, or a newer
        // refresh bumped the generation in the meantime.
        viewModelScope.launch {
            runCatching {
                if (tab == DynamicPostFeedTab.Favorites) loadFavoriteFeed(acknowledgeView) else loadFeed(tab)
            }.onSuccess { page ->
                val isActive = sessionEpoch == expectedSessionEpoch &&
                    authorizationEpoch == expectedAuthorizationEpoch &&
                    targetState.value.generation == generation
                if (isActive) {
                    // The epochs are checked again after the merge and before writing, so a result
                    // from before an account clear is never written over the cleared state.
                    val merged = mergeWithCurrentEvents(page, expectedSessionEpoch, expectedAuthorizationEpoch)
                    if (sessionEpoch != expectedSessionEpoch || authorizationEpoch != expectedAuthorizationEpoch) {
                        return@onSuccess
                    }
                    targetState.update {
                        it.copy(
                            items = merged.items, nextCursor = merged.nextCursor, initialized = true,
                            loadingMore = false, refreshing = false, refreshIndicatorVisible = false,
                            endMessage = if (merged.nextCursor == null && merged.items.isNotEmpty()) DynamicPostViewModelText.ReachedBottom else null,
                            error = null, keysetGeneration = it.keysetGeneration + 1
                        )
                    }
                }
            }.onFailure {
                if (sessionEpoch == expectedSessionEpoch &&
                    authorizationEpoch == expectedAuthorizationEpoch &&
                    targetState.value.generation == generation
                ) {
                    // Refresh set initialized to false, so this leaves the feed initialized only
                    // when old items are still shown. With an empty feed, ensureLoaded will try
                    // again.
                    targetState.update {
                        it.copy(
                            refreshing = false, refreshIndicatorVisible = false, loadingMore = false,
                            initialized = it.initialized || it.items.isNotEmpty(), error = it.generateErrorMessage(DynamicPostViewModelText.LoadFailed,)
                        )
                    }
                }
            }
        }
    }
    fun loadMore(tab: DynamicPostFeedTab) {
        val target = state(tab)
        val current = target.value
        // Skipped while a refresh runs, since refresh clears nextCursor and any page fetched now
        // would be from the replaced keyset.
        if (current.loadingMore || current.refreshing || !current.hasMore) return
        val expectedSessionEpoch = sessionEpoch
        val expectedAuthorizationEpoch = authorizationEpoch
        // No new generation here: a refresh started during this load bumps the generation, and the
        // page is then discarded.
        val generation = current.generation
        target.update { it.copy(loadingMore = true, endMessage = null) }
        viewModelScope.launch {
            runCatching {
                if (tab == DynamicPostFeedTab.Favorites) loadFavoriteFeed(false, current.nextCursor) else loadFeed(tab, current.nextCursor)
            }.onSuccess { next ->
                if (sessionEpoch != expectedSessionEpoch ||
                    authorizationEpoch != expectedAuthorizationEpoch ||
                    target.value.generation != generation
                ) {
                    return@onSuccess
                }
                // Current items are read when the page arrives, not when the load started, so
                // posts inserted by socket events in the meantime are kept.
                val currentItems = target.value.items
                val merged = mergeWithCurrentEvents(
                    snapshot = next.copy(items = mergeDynamicPostPages(currentItems, next.items)),
                    expectedSessionEpoch = expectedSessionEpoch,
                    expectedAuthorizationEpoch = expectedAuthorizationEpoch
                )
                if (sessionEpoch != expectedSessionEpoch || authorizationEpoch != expectedAuthorizationEpoch) {
                    return@onSuccess
                }
                target.update {
                    it.copy(
                        items = merged.items, nextCursor = merged.nextCursor, loadingMore = false,
                        endMessage = if (merged.nextCursor == null) DynamicPostViewModelText.ReachedBottom else null,
                        error = null, keysetGeneration = it.keysetGeneration + 1
                    )
                }
            }.onFailure {
                if (sessionEpoch == expectedSessionEpoch &&
                    authorizationEpoch == expectedAuthorizationEpoch &&
                    target.value.generation == generation
                ) {
                    // An earlier error is kept rather than replaced by the load-more message.
                    target.update { state ->
                        state.copy(
                            loadingMore = false,
                            error = state.error ?: DynamicPostViewModelText.LoadMoreFailed
                        )
                    }
                }
            }
        }
    }

}

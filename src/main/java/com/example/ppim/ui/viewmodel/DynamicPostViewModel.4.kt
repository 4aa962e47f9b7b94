package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DynamicPostViewModel(private val repository: DynamicPostRepository) : ViewModel() {
    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    private val detail: StateFlow<DynamicPostDetailState> = _detail
    private val _interactions = MutableStateFlow<List<DynamicPostInteractionItem>>(emptyList())
    @Volatile private var interactionsVisible = false
    @Volatile private var friendsFeedVisible = true
    private var interactionsInitialized = false
    @Volatile private var sessionEpoch = 0L
    private var authorizationEpoch = 0L
    private val tombstones = mutableMapOf<String, Long>()
    private val pendingDeletions = mutableSetOf<String>()
    private val likedStateRevisions = mutableMapOf<String, Long>()

    fun rememberScroll(tab: DynamicPostFeedTab, index: Int, offset: Int) {
        state(tab).update {
            it.copy(
                savedScrollIndex = index,
                savedScrollOffset = offset
            )
        }
    }

    fun setFriendsFeedVisible(visible: Boolean) {
        friendsFeedVisible = visible
    }

    fun setInteractionsVisible(visible: Boolean) {
        interactionsVisible = visible
        // Mark as read only when the interactions were loaded before and there is something to
        // mark.
        if (visible && interactionsInitialized && _interactions.value.isNotEmpty()) {
            markInteractionsRead(sessionEpoch)
        }
    }

    fun loadUserDynamicPosts(userId: Long, force: Boolean = false) {
        val previous = _userFeeds.value[userId]
        // Without force, a feed that is loading or already has items is left alone; a loaded but
        // empty feed is fetched again.
        if (!force && previous != null && (previous.loading || previous.items.isNotEmpty())) return
        // Each reload gets a new generation, so responses from older loads for this user are
        // ignored.
        val generation = (previous?.generation ?: 0L) + 1L
        val epoch = sessionEpoch
        // Captured now so a change of authorization during the request can discard its result.
        val authEpoch = authorizationEpoch
        updateUser(userId) {
            (previous ?: UserDynamicPostState(userId)).copy(
                nextCursor = null,
                hasMore = false,
                loading = true,
                loadingMore = false,
                loadError = null,
                appendError = null,
                generation = generation
            )
        }
        viewModelScope.launch {
            val result = repository.userDynamicPosts(epoch, userId, null)
            // The user's feed entry may have been removed while loading; then there is nothing to
            // update.
            val current = _userFeeds.value[userId] ?: return@launch
            // Drop the response if a newer session started or a forced reload bumped the
            // generation while this request was in flight.
            if (!isCurrent(result, epoch) || current.generation != generation) return@launch
            if (!shouldApplyDynamicPostNetworkResult(authEpoch, authorizationEpoch)) return@launch
            when (val resource = result.resource) {
                is Resource.Success -> {
                    val data = resource.data ?: return@launch
                    updateUser(userId) { current.copy(
                        items = filterAuthoritative(data.items), owner = data.owner,
                        nextCursor = data.next_cursor, hasMore = data.has_more, loading = false
                    ) }
                }
                is Resource.Error -> updateUser(userId) { current.copy(loading = false, loadError = resource.message) }
                else -> Unit
            }
        }
    }

    fun loadMoreUserDynamicPosts(userId: Long) {
        val current = _userFeeds.value[userId] ?: return
        // Only one page request runs at a time, and never while a full reload is running.
        if (!current.hasMore || current.loading || current.loadingMore) return
        val epoch = sessionEpoch
        val authEpoch = authorizationEpoch
        updateUser(userId) { current.copy(loadingMore = true, appendError = null) }
        viewModelScope.launch {
            val result = repository.userDynamicPosts(epoch, userId, current.nextCursor)
            val latest = _userFeeds.value[userId] ?: return@launch
            // A full reload started meanwhile has replaced the first page, so this appended page
            // no longer fits and is dropped.
            if (!isCurrent(result, epoch) || latest.generation != current.generation) return@launch
            if (!shouldApplyDynamicPostNetworkResult(authEpoch, authorizationEpoch)) return@launch
            when (val resource = result.resource) {
                is Resource.Success -> {
                    val data = resource.data ?: return@launch
                    updateUser(userId) {
                        latest.copy(
                            items = mergeUnique(latest.items, filterAuthoritative(data.items)),
                            owner = latest.owner ?: data.owner,
                            nextCursor = data.next_cursor,
                            hasMore = data.has_more,
                            loadingMore = false
                        )
                    }
                }
                is Resource.Error -> updateUser(userId) { latest.copy(loadingMore = false, appendError = resource.message) }
                else -> Unit
            }
        }
    }

    fun loadDetail(dynamicPostId: String) {
        requestDetail(dynamicPostId, preserveExisting = false)
    }

    internal fun refreshDetailSilently(dynamicPostId: String) {
        requestDetail(dynamicPostId, preserveExisting = true)
    }

    private fun requestDetail(dynamicPostId: String, preserveExisting: Boolean) {
        // Posts that are deleted or being deleted are never fetched again, so they cannot
        // reappear.
        if (dynamicPostId in tombstones || dynamicPostId in pendingDeletions) return
        val previousDetail = _detail.value
        val preserveVisibleDetail = shouldPreserveDynamicPostDetailDuringRefresh(
            previousState = previousDetail,
            dynamicPostId = dynamicPostId,
            preserveExisting = preserveExisting
        )
        // Bumping the generation makes any older detail request in flight discard its response.
        val generation = detail.value.generation + 1L
        val epoch = sessionEpoch
        val authEpoch = authorizationEpoch
        // Snapshot of the local like revision; if it differs when the response arrives, a like
        // toggle happened meanwhile.
        val likeRevision = likedStateRevisions[dynamicPostId] ?: 0L
        _detail.value = prepareDynamicPostDetailRefresh(
            previousState = previousDetail,
            dynamicPostId = dynamicPostId,
            generation = generation,
            preserveExisting = preserveVisibleDetail
        )
        viewModelScope.launch {
            val result = repository.detail(epoch, dynamicPostId)
            if (!isCurrent(result, epoch) || _detail.value.generation != generation) return@launch
            if (!shouldApplyDynamicPostNetworkResult(authEpoch, authorizationEpoch)) return@launch
            when (val resource = result.resource) {
                is Resource.Success -> {
                    var item = resource.data
                    // A missing or rejected item only ends the loading state and keeps whatever
                    // detail is shown.
                    if (item == null || !acceptNetworkItem(item.id, item.version)) {
                        _detail.update { it.copy(
                            loading = false
                        ) }
                        return@launch
                    }
                    val preservedItem = _detail.value.item
                        ?.takeIf { it.id == dynamicPostId }
                    // A local like toggle happened while loading: keep its like state over the server copy.
                    if ((likedStateRevisions[dynamicPostId] ?: 0L) != likeRevision && preservedItem != null) {
                        item = item.copy(like_count = preservedItem.like_count, liked = preservedItem.liked)
                    }
                    _detail.update { it.copy(
                        loading = false,
                        loadError = null,
                        item = item
                    ) }
                    // Comments reload only after the detail succeeded; a silent refresh keeps the
                    // existing comments while resetting.
                    loadComments(
                        dynamicPostId = dynamicPostId,
                        reset = true,
                        preserveExistingOnReset = preserveVisibleDetail
                    )
                }
                is Resource.Error -> {
                    // Lost access removes the post instead of showing a load error.
                    if (isAccessLoss(resource)) {
                        revokeAccess(dynamicPostId)
                    } else if (preserveVisibleDetail) {
                        // Keep the already visible detail readable during silent reconciliation.
                        _detail.update { it.copy(
                            loading = false
                        ) }
                    } else {
                        _detail.update {
                            it.copy(
                                loading = false,
                                loadError = resource.message
                            )
                        }
                    }
                }
                else -> Unit
            }
        }
    }

}

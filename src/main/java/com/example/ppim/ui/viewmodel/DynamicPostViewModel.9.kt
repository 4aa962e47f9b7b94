package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.DynamicPostCardItem
import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// DynamicPost-specific facade: it centralizes card/detail cache updates for the DynamicPost UI.
@HiltViewModel
class DynamicPostViewModel @Inject constructor(
    private val repository: DynamicPostRepository,
) : ViewModel() {
    private val _friendsFeed = MutableStateFlow(DynamicPostFeedState())
    private val _favoritesFeed = MutableStateFlow(DynamicPostFeedState())
    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    private val _interactions = MutableStateFlow<List<DynamicPostInteractionItem>>(emptyList())
    private val _interactionsLoading = MutableStateFlow(false)
    private val _interactionsError = MutableStateFlow<String?>(null)
    private val _interactionsHasMore = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)

    @Volatile private var sessionEpoch = 0L
    private var authorizationEpoch = 0L
    private val tombstones = mutableMapOf<String, Long>()
    private val pendingDeletions = mutableSetOf<String>()

    private var interactionsCursor: String? = null
    private var interactionsGeneration = 0L
    private var interactionsInitialized = false
    private var interactionsRefreshPending = false
    private var interactionsRefreshPendingAcknowledgeRead = false
    @Volatile private var interactionsVisible = false

    fun loadInteractions(reset: Boolean = true, acknowledgeRead: Boolean = true) {
        // Only one load runs at a time, and paging stops once the server reports no further pages.
        if (_interactionsLoading.value || (!reset && !_interactionsHasMore.value)) return
        val epoch = sessionEpoch
        if (reset) {
            interactionsInitialized = true
            interactionsCursor = null
            interactionsGeneration += 1L
            _interactions.value = emptyList()
        }
        val generation = interactionsGeneration
        val accessEpoch = authorizationEpoch
        _interactionsError.value = null
        _interactionsLoading.value = true
        viewModelScope.launch {
            try {
                // The cursor is read when the coroutine runs, so after a reset it is null and the
                // first page is fetched.
                val scoped = repository.interactions(epoch, interactionsCursor)
                // Results from an older session, page generation or authorization are dropped.
                if (!isCurrent(scoped, epoch) || generation != interactionsGeneration || !shouldApplyDynamicPostNetworkResult(accessEpoch, authorizationEpoch)) {
                    return@launch
                }
                when (val result = scoped.resource) {
                    is Resource.Success -> {
                        // A success without data leaves the cursor and hasMore unchanged.
                        val page = result.data ?: return@launch
                        _interactions.update { current ->
                            (current + page.items).distinctBy { it.id }
                        }
                        interactionsCursor = page.next_cursor
                        _interactionsHasMore.value = page.has_more
                        // Reads are acknowledged only while the interactions list is visible.
                        if (acknowledgeRead && shouldAcknowledgeDynamicPostInteractions(interactionsVisible)) {
                            markInteractionsRead(epoch)
                        }
                    }
                    is Resource.Error -> _interactionsError.value = result.message
                    else -> Unit
                }
            } finally {
                // Only the request still matching the current session and generation clears the
                // loading flag and replays a queued refresh.
                if (epoch == sessionEpoch && generation == interactionsGeneration) {
                    _interactionsLoading.value = false
                    if (interactionsRefreshPending) {
                        val nextAcknowledgeRead = interactionsRefreshPendingAcknowledgeRead
                        // The pending flags are cleared before reloading, so the queued refresh
                        // runs exactly once with the acknowledgeRead it was queued with.
                        interactionsRefreshPending = false
                        interactionsRefreshPendingAcknowledgeRead = false
                        loadInteractions(reset = true, acknowledgeRead = nextAcknowledgeRead)
                    }
                }
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    private fun state(tab: DynamicPostFeedTab): MutableStateFlow<DynamicPostFeedState> = when (tab) {
        DynamicPostFeedTab.FRIENDS -> _friendsFeed
        DynamicPostFeedTab.FAVORITES -> _favoritesFeed
    }

    private fun updateUser(userId: Long, transform: (UserDynamicPostState?) -> UserDynamicPostState) {
        // transform receives null for a user with no cached feed yet.
        _userFeeds.update { current -> current + (userId to transform(current[userId])) }
    }

    private fun filterAuthoritative(items: List<DynamicPostCardItem>): List<DynamicPostCardItem> =
        buildList {
            val indexesById = mutableMapOf<String, Int>()
            items.forEach { item ->
            if (item.id !in tombstones && item.id !in pendingDeletions && acceptNetworkItem(item.id, item.version)) {
                val index = indexesById[item.id]
                if (index == null) {
                    indexesById[item.id] = size
                    add(item)
                } else {
                    this[index] = item
                }
            }
        }
        }

    private fun mergeUnique(existing: List<DynamicPostCardItem>, incoming: List<DynamicPostCardItem>): List<DynamicPostCardItem> {
        // Cached cards are filtered too, so a deleted post cannot come back from the existing
        // list.
        val existingSafe = existing.filter { it.id !in tombstones && it.id !in pendingDeletions }
        val incomingSafe = incoming.filter { it.id !in tombstones && it.id !in pendingDeletions }
        return mergeDynamicPostCards(existingSafe, incomingSafe)
    }

    private fun mergeComments(existing: List<DynamicPostComment>, incoming: List<DynamicPostComment>): List<DynamicPostComment> {
        val seen = mutableSetOf<String>()
        // Existing comments win over incoming ones with the same id.
        return buildList { (existing + incoming).forEach { if (seen.add(it.id)) add(it) } }
    }

    private fun replaceDetailAndCounts(item: DynamicPostDetailItem) {
        // The detail is replaced only while it shows the same post. The like count still reaches
        // every feed holding the card.
        _detail.update { if (it.dynamicPostId == item.id) it.copy(item = item) else it }
        mutateCard(item.id) { card -> card.copy(like_count = item.like_count) }
    }

    private fun mutateCard(id: String, transform: (DynamicPostCardItem) -> DynamicPostCardItem) {
        _friendsFeed.update { feed -> feed.copy(items = feed.items.map { if (it.id == id) transform(it) else it }) }
        _favoritesFeed.update { feed -> feed.copy(items = feed.items.map { if (it.id == id) transform(it) else it }) }
        _userFeeds.update { feeds -> feeds.mapValues { (_, feed) -> feed.copy(items = feed.items.map { if (it.id == id) transform(it) else it }) } }
    }
}

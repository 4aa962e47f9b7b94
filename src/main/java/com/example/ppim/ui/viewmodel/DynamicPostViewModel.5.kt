package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DynamicPostViewModel(
    private val repository: DynamicPostRepository
) : ViewModel() {
    @Volatile
    private var sessionEpoch = 0L
    private var authorizationEpoch = 0L
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    private val _commenting = MutableStateFlow(false)
    private val _likeMutating = MutableStateFlow(false)
    private val pendingLikeMutations = mutableMapOf<String, PendingDynamicPostLikeMutation>()
    private var likeMutationGeneration = 0L
    private val _favoriteMutating = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)

    fun loadComments(dynamicPostId: String, reset: Boolean = false, preserveExistingOnReset: Boolean = false) {
        val current = _detail.value
        // Loads only for the post on screen and one page at a time. A reset ignores
        // commentsHasMore so a refresh still runs after the last page.
        if (current.dynamicPostId != dynamicPostId || current.commentsLoading || !reset && !current.commentsHasMore) return
        val requestEpoch = sessionEpoch
        val requestAuthorizationEpoch = authorizationEpoch
        val requestGeneration = current.generation
        val cursor = if (reset) null else current.commentsCursor
        _detail.update {
            it.copy(
                comments = dynamicPostCommentsAtRefreshStart(it.comments, reset, preserveExistingOnReset),
                commentsLoading = true,
                message = null
            )
        }
        viewModelScope.launch {
            val scopedResult = repository.comments(requestEpoch, dynamicPostId, cursor)
            // A page is applied only if the session, the shown detail's generation and the
            // authorization epoch are all unchanged since the request began. Otherwise a slow
            // reply could land on a different post or user.
            if (!isCurrent(scopedResult, requestEpoch) || _detail.value.generation != requestGeneration || !shouldApplyDynamicPostNetworkResult(requestAuthorizationEpoch, authorizationEpoch)) return@launch
            when (val result = scopedResult.resource) {
                is Resource.Success -> {
                    val page = result.data ?: return@launch
                    _detail.update {
                        it.copy(
                            comments = if (reset) page.items else mergeComments(it.comments, page.items),
                            commentsCursor = page.next_cursor,
                            commentsHasMore = page.has_more,
                            commentsLoading = false
                        )
                    }
                }
                is Resource.Error -> {
                    _detail.update { it.copy(commentsLoading = false, message = result.message) }
                }
            }
        }
    }

    fun clearDetail() {
        // Bumping the generation makes every request started for the previous detail discard its
        // result.
        _detail.value = DynamicPostDetailState(generation = _detail.value.generation + 1L)
    }

    fun toggleLike() {
        if (_likeMutating.value) return
        val item = _detail.value.item ?: return
        val requestEpoch = sessionEpoch
        val requestGeneration = _detail.value.generation
        val requestAuthorizationEpoch = authorizationEpoch
        val targetState = !item.liked
        val mutationId = ++likeMutationGeneration
        // Each toggle gets a higher id than the last, keyed by post, so a reply can be matched to
        // the newest toggle for that post.
        pendingLikeMutations[item.id] = PendingDynamicPostLikeMutation(mutationId, targetState)
        val updated = item.copy(
            liked = targetState,
            like_count = (item.like_count + if (item.liked) -1 else 1).coerceAtLeast(0)
        )
        _likeMutating.value = true
        replaceDetailAndCounts(updated)
        viewModelScope.launch { syncLikeToggle(item, requestEpoch, mutationId, requestGeneration, requestAuthorizationEpoch) }
    }

    fun toggleFavorite() {
        if (_favoriteMutating.value) return
        val item = _detail.value.item ?: return
        // Favoriting one's own post is refused, but removing an existing favorite is still
        // allowed.
        if (item.user_id == currentUserId && !item.favorited) {
            _message.value = "不能收藏自己的动态"
            return
        }
        val requestEpoch = sessionEpoch
        val requestGeneration = _detail.value.generation
        val requestAuthorizationEpoch = authorizationEpoch
        _favoriteMutating.value = true
        _detail.update {
            it.copy(item = item.copy(favorited = !item.favorited))
        }
        // The favorites list drops the card at once, before the server answers.
        if (item.favorited) removeFromFavorites(item.id)
        viewModelScope.launch {
            val scopedResult = repository.favorite(requestEpoch, item.id)
            if (!isCurrent(scopedResult, requestEpoch) || !isCurrentDetailTarget(item.id, requestAuthorizationEpoch)) return@launch
            try {
                when (val result = scopedResult.resource) {
                    is Resource.Success -> {
                        // The detail changed while the request ran, so the post is re-fetched
                        // rather than patched locally.
                        if (!isCurrentDetailMutation(item.id, requestGeneration, requestAuthorizationEpoch)) {
                            refreshDetailSilently(item.id)
                        }
                    }
                    is Resource.Error -> {
                        // Roll back only while the same detail is shown, and put the card back if
                        // it was removed above.
                        if (isCurrentDetailMutation(item.id, requestGeneration, requestAuthorizationEpoch)) {
                            _detail.update {
                                it.copy(item = it.item?.copy(favorited = item.favorited))
                            }
                            if (item.favorited) mutateCard(item.id) { card -> card.copy(favorited = true) }
                        }
                        _message.value = result.message
                    }
                }
            } finally {
                // A request from an earlier session leaves the flag as it is.
                if (requestEpoch == sessionEpoch) _favoriteMutating.value = false
            }
        }
    }

    fun comment(content: String, replyToCommentId: String?, onResult: (Boolean) -> Unit = {}) {
        val item = _detail.value.item ?: return
        // Blank text, or a second comment while one is being sent, is ignored. The text is trimmed
        // before sending.
        if (content.isBlank() || _commenting.value) return
        val requestEpoch = sessionEpoch
        val requestGeneration = _detail.value.generation
        val requestAuthorizationEpoch = authorizationEpoch
        _commenting.value = true
        viewModelScope.launch {
            try {
                val scopedResult = repository.comment(requestEpoch, item.id, content.trim(), replyToCommentId)
                if (!isCurrent(scopedResult, requestEpoch) || !isCurrentDetailTarget(item.id, requestAuthorizationEpoch)) return@launch
                when (val result = scopedResult.resource) {
                    is Resource.Success -> {
                        if (isCurrentDetailMutation(item.id, requestGeneration, requestAuthorizationEpoch)) {
                            result.data?.let { comment ->
                                _detail.update {
                                    it.copy(
                                        item = it.item?.copy(comment_count = it.item.comment_count + 1),
                                        comments = listOf(comment) + it.comments.filterNot { existing -> existing.id == comment.id }
                                    )
                                }
                            }
                            mutateCard(item.id) { card ->
                                card.copy()
                            }
                        } else {
                            refreshDetailSilently(item.id)
                        }
                        // The server accepted the comment, so this reports success even when the
                        // detail has since changed.
                        onResult(true)
                    }
                    is Resource.Error -> {
                        _message.value = result.message
                        onResult(false)
                    }
                }
            } finally {
                if (requestEpoch == sessionEpoch) _commenting.value = false
            }
        }
    }

}

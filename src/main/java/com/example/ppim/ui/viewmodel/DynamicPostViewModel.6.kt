package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DynamicPostViewModel : ViewModel() {

    private val repository = DynamicPostRepository(this)
    private val friendRepository = FriendRepository(dataStore = null)

    private var authorizationEpoch = 0L
    private var friendsGeneration = 0L
    @Volatile
    private var sessionEpoch = 0L
    private val pendingDeletions = mutableSetOf<String>()

    private val _friends = MutableStateFlow<List<FriendDto>>(emptyList())
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    private val _message = MutableStateFlow("")

    fun deleteComment(commentId: String) {
        // Does nothing when no detail is loaded.
        val item = _detail.value.item ?: return
        val beforeDelete = _detail.value
        // The generation and authorization epoch are captured so the response can tell whether the
        // detail moved on while the request was in flight.
        val capturedGeneration = beforeDelete.generation
        val capturedAuthorizationEpoch = authorizationEpoch

        // Optimistic removal; restored from the snapshot if the server rejects it.
        _detail.update { current ->
            current.copy(
                comments = current.comments.filterNot { it.id == commentId },
                item = current.item?.copy(comment_count = (current.item.comment_count - 1).coerceAtLeast(0))
            )
        }

        val capturedSessionEpoch = sessionEpoch
        viewModelScope.launch {
            val result = repository.deleteComment(capturedSessionEpoch, commentId)
            // Results from an earlier session are dropped, so a response that arrives after the
            // session changes cannot touch state or show a message.
            if (!isCurrent(result, capturedSessionEpoch)) return@launch

            when (result.resource) {
                is Resource.Error -> {
                    // Roll back only if the detail has not changed since the snapshot. Otherwise
                    // restoring it would overwrite newer state. The error message is shown either
                    // way.
                    if (isCurrentDetailMutation(item.id, capturedGeneration, capturedAuthorizationEpoch)) _detail.value = beforeDelete
                    _message.value = result.resource.message
                }
                else -> if (!isCurrentDetailMutation(item.id, capturedGeneration, capturedAuthorizationEpoch) && isCurrentDetailTarget(item.id, capturedAuthorizationEpoch)) refreshDetailSilently(item.id)
            }
        }
    }

    fun deleteDynamicPost(dynamicPostId: String, onDeleted: () -> Unit = {}) {
        val capturedSessionEpoch = sessionEpoch
        // Marked pending before the optimistic removal. Both exits of the request clear the mark.
        pendingDeletions += dynamicPostId
        removeEverywhere(dynamicPostId, clearDetail = true)

        viewModelScope.launch {
            val result = repository.delete(capturedSessionEpoch, dynamicPostId)
            if (!isCurrent(result, capturedSessionEpoch)) return@launch
            when (result.resource) {
                is Resource.Error -> {
                    pendingDeletions -= dynamicPostId
                    _message.value = result.resource.message
                    // A reload brings back the post that was removed optimistically.
                    refreshAuthoritative()
                }
                else -> {
                    pendingDeletions -= dynamicPostId
                    tombstone(dynamicPostId, Long.MAX_VALUE)
                    onDeleted()
                }
            }
        }
    }

    fun updateVisibility(
        dynamicPostId: String,
        visibility: Int,
        visibleUserIds: List<Long>,
        excludeUserIds: List<Long>
    ) {
        val capturedSessionEpoch = sessionEpoch
        val capturedGeneration = _detail.value.generation
        val capturedAuthorizationEpoch = authorizationEpoch
        viewModelScope.launch {
            // Only visibility 2 sends visible user ids and only 3 sends excluded ids. Any other
            // value sends both lists empty.
            val result = repository.updateVisibility(
                capturedSessionEpoch, dynamicPostId, visibility,
                visibleUserIds = if (visibility == 2) visibleUserIds else emptyList(),
                excludeUserIds = if (visibility == 3) excludeUserIds else emptyList()
            )
            if (!isCurrent(result, capturedSessionEpoch)) return@launch
            when (result.resource) {
                is Resource.Error -> _message.value = result.resource.message
                else -> if (isCurrentDetailMutation(dynamicPostId, capturedGeneration, capturedAuthorizationEpoch)) refreshDetailSilently(dynamicPostId) else if (shouldApplyDynamicPostNetworkResult(capturedAuthorizationEpoch, authorizationEpoch)) refreshAuthoritative()
            }
        }
    }

    fun loadFriends() {
        val capturedSessionEpoch = sessionEpoch
        // Each call bumps the generation, so only the newest request in the same session updates
        // the list. A failed request leaves the list unchanged.
        val request = ++friendsGeneration
        viewModelScope.launch {
            val result = friendRepository.fetchFriendList()
            val data = if (result is Resource.Success) result.data else null
            if (data != null && capturedSessionEpoch == sessionEpoch && request == friendsGeneration) {
                _friends.value = data
            }
        }
    }
}

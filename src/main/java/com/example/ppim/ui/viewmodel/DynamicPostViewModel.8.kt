package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.dto.DynamicPostDraftPolicy
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.remote.dto.DynamicPostPublishMedia
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.util.Resource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DynamicPostViewModel(
    internal val repository: DynamicPostRepository,
    private val accountManager: AccountManager,
    private val dynamicPostEnabled: StateFlow<Boolean>
) : ViewModel() {
    private val _draftMedia = MutableStateFlow<List<DynamicPostMediaItem>>(emptyList())
    private val _uploading = MutableStateFlow(false)
    private val _publishing = MutableStateFlow(false)
    private val _redDot = MutableStateFlow(DynamicPostRedDot())
    internal val _message = MutableStateFlow<String?>(null)
    @Volatile internal var sessionEpoch = 0L

    val redDot: StateFlow<DynamicPostRedDot> = _redDot

    // --- 消息气泡红点 ---
    private var redDotGeneration = 0L

    @Volatile internal var friendsFeedVisible = false
    @Volatile private var interactionsVisible = false
    fun removeDraftMedia(index: Int) {
        _draftMedia.update { list -> list.filterIndexed { i, _ -> i != index } }
    }

    fun moveDraftMedia(from: Int, to: Int) {
        _draftMedia.update { list ->
            if (from < 0 || from >= list.size || to < 0 || to >= list.size || from == to) {
                list
            } else {
                list.toMutableList().apply {
                    add(to, removeAt(from))
                }
            }
        }
    }

    fun setDraftCover(index: Int) {
        if (index > 0) moveDraftMedia(index, 0)
    }

    fun clearDraft() {
        if (_uploading.value || _publishing.value) return
        _draftMedia.value = emptyList()
    }

    private var publishJob: Job? = null

    fun publishDraft(
        title: String,
        content: String,
        visibility: Int,
        visibleUserIds: List<Long>,
        excludeUserIds: List<Long>,
        onResult: (Boolean) -> Unit
    ) {
        if (_uploading.value || _publishing.value || publishJob?.isActive == true) return
        val validationError = DynamicPostDraftPolicy.validate(title, content, _draftMedia.value)
        if (validationError != null) {
            _message.value = validationError
            return
        }
        val epoch = sessionEpoch
        val expectedUserId = getCurrentUserId()
        val expectedSessionToken = accountManager.getCurrentAccount()?.token.orEmpty()
        if (!isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken)) {
            _message.value = "请先登录"
            return
        }
        val publishMedia = _draftMedia.value.map {
            DynamicPostPublishMedia(
                it.type,
                it.file_id ?: "",
                it.cover_file_id
            )
        }
        _publishing.value = true
        val currentJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                if (!isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken)) return@launch
                // Visibility 2 publishes to the selected users only, 3 to all friends except the excluded ones.
                val result = repository.publish(
                    epoch,
                    title.trim(),
                    content.trim(),
                    publishMedia,
                    visibility,
                    if (visibility == 2) visibleUserIds else emptyList(),
                    if (visibility == 3) excludeUserIds else emptyList()
                )
                if (!isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken) || !isCurrent(result, epoch)) return@launch
                when (val state = result.resource) {
                    is Resource.Success -> {
                        state.data?.let { insertPublished(it) }
                        _draftMedia.value = emptyList()
                        onResult(true)
                    }
                    is Resource.Error -> {
                        _message.value = state.message
                        onResult(false)
                    }
                    else -> Unit
                }
            } finally {
                val completedJob = coroutineContext[Job]
                if (publishJob === completedJob) {
                    publishJob = null
                    if (isCurrentAccountWork(epoch, expectedUserId, expectedSessionToken)) {
                        _publishing.value = false
                    }
                }
            }
        }
        publishJob = currentJob
        currentJob.start()
    }

    fun loadRedDot() {
        if (accountManager.getCurrentUserId() == null || !dynamicPostEnabled.value) return
        val epoch = sessionEpoch
        val generation = redDotGeneration + 1L
        redDotGeneration = generation
        viewModelScope.launch {
            val result = repository.redDot(epoch)
            // Only the most recent request may update the red dot.
            if (!isCurrent(result, epoch) ||
                !shouldApplyDynamicPostRedDot(generation, redDotGeneration)
            ) return@launch
            val state = result.resource
            if (state is Resource.Success) {
                state.data?.let { _redDot.value = it }
            }
        }
    }

    internal fun markFriendsFeedViewed() {
        if (!friendsFeedVisible || accountManager.getCurrentUserId() == null) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            repository.view(epoch)
            if (epoch == sessionEpoch && friendsFeedVisible) loadRedDot()
        }
    }

    private fun markInteractionsRead(epoch: Long) {
        if (!interactionsVisible || epoch != sessionEpoch) return
        viewModelScope.launch {
            repository.readInteractions(epoch)
            if (epoch == sessionEpoch && interactionsVisible) loadRedDot()
        }
    }

}

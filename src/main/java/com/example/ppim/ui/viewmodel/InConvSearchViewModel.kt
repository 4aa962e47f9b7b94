/*
 * Searches messages inside one conversation by keyword, message type or both, and pages through
 * the results with a server cursor. initialize runs the first query once; search and filterByType
 * clear the list, reset the cursor and bump loadGeneration before calling loadMore. loadMore
 * appends each page to messages. A request started under an older generation is ignored when it
 * returns, so pages from a replaced query never mix into the new results. The title comes from the
 * stored conversation and updates as it changes.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.MessageDto
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.util.L
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class InConvSearchViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    val configManager: ConfigManager,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Falls back to 0 when the navigation arguments carry no "convId".
     */
    val convId: Int = savedStateHandle.get<Int>("convId") ?: 0
    
    // 获取会话名称：优先备注，其次名称
    val conversationName: StateFlow<String> = chatRepository.observeConversation(convId)
        .map { it?.remark?.takeIf { r -> r.isNotBlank() } ?: it?.name?.takeIf { n -> n.isNotBlank() } ?: "聊天记录" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "聊天记录")

    private val _messages = MutableStateFlow<List<MessageDto>>(emptyList())
    val messages = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore = _hasMore.asStateFlow()

    private val _currentKeyword = MutableStateFlow("")
    val currentKeyword = _currentKeyword.asStateFlow()

    private val _activeFilter = MutableStateFlow<String?>(null)
    val activeFilter: StateFlow<String?> = _activeFilter.asStateFlow()

    /**
     * Null means the next request fetches the first page.
     */
    private var nextCursor: String? = null
    private var initialized = false
    private var loadGeneration = 0

    fun initialize(initialKeyword: String) {
        // Runs only once per ViewModel, so a recreated screen keeps its results instead of
        // querying again.
        if (initialized) return
        initialized = true
        _currentKeyword.value = initialKeyword
        if (initialKeyword.isNotBlank()) {
            loadMore()
        }
    }

    fun search(keyword: String) {
        if (keyword.isBlank()) return
        _currentKeyword.value = keyword
        _messages.value = emptyList()
        nextCursor = null
        _hasMore.value = true
        // Makes any in-flight request stale, and clearing isLoading lets the new loadMore start
        // instead of waiting for that request.
        loadGeneration++
        _isLoading.value = false
        loadMore()
    }

    fun filterByType(msgTypes: String?) {
        // Choosing the filter that is already active clears it, so the same call toggles it on and
        // off.
        if (_activeFilter.value == msgTypes) {
            _activeFilter.value = null
        } else {
            _activeFilter.value = msgTypes
        }
        _messages.value = emptyList()
        nextCursor = null
        _hasMore.value = true
        loadGeneration++
        _isLoading.value = false
        loadMore()
    }

    fun loadMore() {
        val keyword = _currentKeyword.value
        val msgTypes = _activeFilter.value
        
        // With only a type filter the keyword is sent as null, and the query still runs.
        if (keyword.isBlank() && msgTypes == null) return
        // An empty list with hasMore false still passes, so after a failure or an empty result,
        // calling again retries.
        if (_isLoading.value || (!_hasMore.value && _messages.value.isNotEmpty())) return

        val generation = loadGeneration
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = chatRepository.searchMessagesInConv(
                    convId = convId,
                    keyword = keyword.ifBlank { null },
                    msgTypes = msgTypes,
                    cursor = nextCursor,
                    limit = 20
                )
                if (generation != loadGeneration) return@launch
                if (response != null) {
                    _messages.value = _messages.value + response.items
                    nextCursor = response.next_cursor
                    _hasMore.value = response.has_more
                } else {
                    // A null response is treated as the end of the results.
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                L.e("InConvSearch: Load failed", e)
                if (generation == loadGeneration) _hasMore.value = false
            } finally {
                // For a stale request this is skipped, because a reset already cleared the flag
                // and a newer load may have set it again.
                if (generation == loadGeneration) _isLoading.value = false
            }
        }
    }
}

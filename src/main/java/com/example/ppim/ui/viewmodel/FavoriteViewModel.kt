/*
 * Holds the state for a paged favorites list, filtered by category and keyword, plus a single-item
 * detail view, as StateFlows that a UI collects. load resets the list and cursor and starts a page
 * job, and loadMore appends later pages; both go through fetchPage, which reads the stored
 * nextBeforeId cursor. search waits for a pause in typing before calling load. Websocket events
 * and local deletes edit the list in place, and a failed remote delete reloads the list with the
 * current filters.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.FavoriteItem
import com.example.ppim.data.remote.dto.FavoriteListItem
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FavoriteViewModel @Inject constructor(
    private val repository: FavoriteRepository,
    private val chatRepository: ChatRepository,
    val configManager: ConfigManager,
    private val accountManager: AccountManager
) : ViewModel() {

    /**
     * Accumulates across pages: load empties it and each successful fetchPage appends one page.
     */
    private val _items = MutableStateFlow<List<FavoriteListItem>>(emptyList())
    val items: StateFlow<List<FavoriteListItem>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    private val _selectedCategory = MutableStateFlow("")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    // Apply favorite add/delete events pushed over the websocket.
    init {
        viewModelScope.launch {
            chatRepository.favoriteEvent.collect { event ->
                when (event.action) {
                    "add" -> event.item?.let { onWsFavoriteAdd(it) }
                    "delete" -> onWsFavoriteDelete(event.favoriteId)
                }
            }
        }
    }

    /**
     * Falls back to 0 when the account manager has no user id.
     */
    val currentUserId: Int get() = accountManager.getUserId() ?: 0

    /**
     * Cursor returned by the last successful page; null asks for the first page.
     */
    private var nextBeforeId: String? = null

    private var searchJob: Job? = null

    /**
     * Holds the running load or loadMore job so that a new load can cancel it.
     */
    private var pageJob: Job? = null

    /**
     * The defaults reuse the current filters, so load() with no arguments refreshes the list with
     * the same category and keyword.
     */
    fun load(category: String = _selectedCategory.value, keyword: String = _keyword.value) {
        _selectedCategory.value = category
        _keyword.value = keyword
        // Cancelling before the cursor is reset makes the old fetchPage stop at ensureActive, so
        // it cannot append a stale page or overwrite nextBeforeId.
        pageJob?.cancel()
        // A cancelled loadMore job never reaches the line that clears this flag, so it is cleared
        // here.
        _isLoadingMore.value = false
        nextBeforeId = null
        _items.value = emptyList()
        _hasMore.value = false
        pageJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMsg.value = null
            fetchPage()
            _isLoading.value = false
        }
    }

    fun loadMore() {
        // Blocks overlapping page requests; hasMore stays false until a page returns a cursor, so
        // this is a no-op during the first load.
        if (_isLoadingMore.value || !_hasMore.value) return
        pageJob = viewModelScope.launch {
            _isLoadingMore.value = true
            fetchPage()
            _isLoadingMore.value = false
        }
    }

    private suspend fun fetchPage() {
        // Blank filters are sent as null, so a selected category of "" requests every category.
        val cat = _selectedCategory.value.ifBlank { null }
        val kw = _keyword.value.ifBlank { null }
        val result = repository.getFavoriteList(cat, kw, nextBeforeId, 20)
        // A superseded request leaves the list and cursor untouched.
        currentCoroutineContext().ensureActive()
        when (result) {
            is Resource.Success -> {
                // A Success result is expected to carry data.
                val data = result.data!!
                _items.update { it + data.list }
                nextBeforeId = data.next_before_id
                // A next_before_id that is null or "" sets hasMore to false, which turns later
                // loadMore calls into no-ops.
                _hasMore.value = !data.next_before_id.isNullOrEmpty()
            }
            is Resource.Error -> {
                // On error the list and cursor are left as they were, so a later loadMore retries
                // the same cursor.
                _errorMsg.value = result.message
                L.e("FAV: fetchPage error: ${result.message}")
            }
            is Resource.Loading -> Unit
        }
    }

    fun selectCategory(category: String) {
        // Selecting the category that is already selected triggers no reload.
        if (category == _selectedCategory.value) return
        load(category = category, keyword = _keyword.value)
    }

    fun search(kw: String) {
        // The keyword shows at once, but each call cancels the pending job, so only the last input
        // in any 300 ms pause triggers load.
        _keyword.value = kw
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            load(keyword = kw)
        }
    }

    fun onWsFavoriteAdd(item: FavoriteListItem) {
        _items.update { list ->
            if (list.none { it.id == item.id }) listOf(item) + list else list
        }
    }

    fun onWsFavoriteDelete(favoriteId: String) {
        _items.update { list -> list.filter { it.id != favoriteId } }
    }

    fun removeLocal(id: String) {
        _items.update { list -> list.filter { it.id != id } }
    }

    fun removeFavorite(id: String, onError: (String) -> Unit = {}) {
        // The item is removed before the server confirms; on failure the callback gets the server
        // message or a default text, and load() restores the list from the server.
        removeLocal(id)
        viewModelScope.launch {
            val result = repository.removeFavorite(id)
            if (result is Resource.Error) {
                _errorMsg.value = result.message
                onError(result.message ?: "删除失败")
                load()
            }
        }
    }

    private val _detail = MutableStateFlow<FavoriteItem?>(null)
    val detail: StateFlow<FavoriteItem?> = _detail.asStateFlow()

    private val _isDetailLoading = MutableStateFlow(false)
    val isDetailLoading: StateFlow<Boolean> = _isDetailLoading.asStateFlow()

    fun loadDetail(id: String) {
        viewModelScope.launch {
            _isDetailLoading.value = true
            // Clears the previous detail so a stale item is not shown while the new one loads.
            _detail.value = null
            when (val result = repository.getFavoriteDetail(id)) {
                is Resource.Success -> _detail.value = result.data
                is Resource.Error -> _errorMsg.value = result.message
                is Resource.Loading -> Unit
            }
            _isDetailLoading.value = false
        }
    }

    fun clearDetail() { _detail.value = null }
    fun clearError() { _errorMsg.value = null }
}

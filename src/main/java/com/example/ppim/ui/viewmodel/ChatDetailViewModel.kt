/*
 * Backs a conversation detail screen: it reads the conversation id and type from the navigation
 * arguments, observes that conversation from the repository and derives mute and pin flags from
 * it. Each of the four actions launches a coroutine that sets isLoading, collects the repository's
 * Resource flow, clears isLoading on Success or Error and shows a toast. Clearing and deleting
 * also emit a one-shot navigation Event on success, which the screen collects from event. The
 * toggles read the derived flags to choose the state they request.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 会话详情 ViewModel
 * 处理静音切换、置顶切换、清空消息、删除会话
 */
@HiltViewModel
class ChatDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val chatRepository: ChatRepository,
    val configManager: ConfigManager
) : ViewModel() {

    /**
     * The id arrives as a String argument and is parsed; a missing or non-numeric value such as
     * "abc" falls back to 0, and every repository call then uses id 0.
     */
    val convId: Int = savedStateHandle.get<String>("convId")?.toIntOrNull() ?: 0
    /**
     * Read directly as an Int with a default of 0; nothing else in this class uses it.
     */
    val convType: Int = savedStateHandle.get<Int>("convType") ?: 0

    /**
     * Null until the repository emits; the upstream collection stays alive for 5 seconds after the
     * last subscriber leaves, so a short gap in collection does not restart it.
     */
    val conversation = chatRepository.observeConversation(convId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * A null conversation maps to false, so before the first emission the flag reads as unmuted.
     */
    val isMuted = conversation.map { it?.isMuted == true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val isPinned = conversation.map { it?.isPinned == true }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Shared by all four actions; a Loading resource leaves it unchanged because it was already
     * set true before collecting.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * With no replay or buffer, an event emitted while nothing collects event is dropped.
     */
    private val _event = MutableSharedFlow<Event>()
    val event: SharedFlow<Event> = _event.asSharedFlow()

    sealed class Event {
        object NavigateBack : Event()
        object NavigateToConversationList : Event()
    }

    /**
     * The target is the opposite of isMuted's current value, so a muted conversation requests
     * false; if the flag has not been collected yet, its value is the initial false and the call
     * requests muting.
     */
    fun toggleMute() {
        val newState = !isMuted.value
        L.d("CHAT_VM: toggleMute convId=$convId target=$newState")
        viewModelScope.launch {
            _isLoading.value = true
            // This method never sets isMuted itself; the flag changes only when
            // observeConversation emits an updated conversation.
            chatRepository.muteConversation(convId, newState).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {}
                    is Resource.Success -> {
                        _isLoading.value = false
                        L.d("CHAT_VM: toggleMute success convId=$convId muted=$newState")
                        resource.message?.let { PPToastManager.showSuccess(it) }
                    }
                    is Resource.Error -> {
                        _isLoading.value = false
                        L.e("CHAT_VM: toggleMute failed convId=$convId: ${resource.message}")
                        PPToastManager.showError(resource.message!!)
                    }
                }
            }
        }
    }

    /**
     * Follows the same pattern as toggleMute, reading isPinned to pick the opposite state.
     */
    fun togglePin() {
        val newState = !isPinned.value
        L.d("CHAT_VM: togglePin convId=$convId target=$newState")
        viewModelScope.launch {
            _isLoading.value = true
            chatRepository.pinConversation(convId, newState).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {}
                    is Resource.Success -> {
                        _isLoading.value = false
                        L.d("CHAT_VM: togglePin success convId=$convId pinned=$newState")
                        resource.message?.let { PPToastManager.showSuccess(it) }
                    }
                    is Resource.Error -> {
                        _isLoading.value = false
                        L.e("CHAT_VM: togglePin failed convId=$convId: ${resource.message}")
                        PPToastManager.showError(resource.message!!)
                    }
                }
            }
        }
    }

    /**
     * Clears the conversation's messages; on success it shows the toast and then asks the screen
     * to go back.
     */
    fun clearMessages() {
        L.d("CHAT_VM: clearMessages convId=$convId")
        viewModelScope.launch {
            _isLoading.value = true
            chatRepository.clearConversationMessages(convId).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {}
                    is Resource.Success -> {
                        _isLoading.value = false
                        L.d("CHAT_VM: clearMessages success convId=$convId")
                        resource.message?.let { PPToastManager.showSuccess(it) }
                        // emit runs inside collect, so any further resources from the repository
                        // wait until the event is delivered.
                        _event.emit(Event.NavigateBack)
                    }
                    is Resource.Error -> {
                        _isLoading.value = false
                        L.e("CHAT_VM: clearMessages failed convId=$convId: ${resource.message}")
                        PPToastManager.showError(resource.message!!)
                    }
                }
            }
        }
    }

    /**
     * Follows the same pattern without logging; success navigates to the conversation list rather
     * than one step back.
     */
    fun deleteConversation() {
        viewModelScope.launch {
            _isLoading.value = true
            chatRepository.deleteConversation(convId).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {}
                    is Resource.Success -> {
                        _isLoading.value = false
                        resource.message?.let { PPToastManager.showSuccess(it) }
                        _event.emit(Event.NavigateToConversationList)
                    }
                    is Resource.Error -> {
                        _isLoading.value = false
                        PPToastManager.showError(resource.message!!)
                    }
                }
            }
        }
    }
}

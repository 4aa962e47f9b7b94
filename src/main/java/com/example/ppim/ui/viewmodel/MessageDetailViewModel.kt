/*
 * Loads one message by the id in the saved navigation state, resolves its conversation, and
 * publishes the results as StateFlows for the screen. Construction runs load once: it sets the
 * message, then the conversation type and info, and ends with a single readers state. For the
 * user's own group messages, load fetches the first page of readers and keeps the group id and
 * cursor. loadMoreReaders reuses these to append later pages, but only while the state is Success
 * with more pages and no page is in flight. When a reader request fails, the error text decides
 * between Denied and Error.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.dto.MessageReader
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.util.L
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 消息详情页 ViewModel。
 *
 * 根据 convType + isFromMe 决定消息阅读状态的展示方式：
 *   - 单聊：显示「已读 / 未读」二态标记
 *   - 群聊自发：分页获取阅读者列表（支持游标翻页）
 *   - 群聊他发：不展示阅读者详情列表
 */
@HiltViewModel
class MessageDetailViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val chatRepository: ChatRepository,
    val configManager: ConfigManager,
) : ViewModel() {

    /**
     * If the saved state has no messageId, this falls back to an empty id instead of throwing, and
     * load looks it up like any other id.
     */
    val messageId: String = savedStateHandle.get<String>("messageId") ?: ""

    private val _message = MutableStateFlow<MessageEntity?>(null)
    val message: StateFlow<MessageEntity?> = _message.asStateFlow()

    /**
     * Stays 0 until load resolves the conversation. 0 is also the fallback when no conversation is
     * found, so load then takes the single-chat path.
     */
    private val _convType = MutableStateFlow(0)
    val convType: StateFlow<Int> = _convType.asStateFlow()

    private val _convInfo = MutableStateFlow<ConvInfo?>(null)
    val convInfo: StateFlow<ConvInfo?> = _convInfo.asStateFlow()

    /**
     * Starts as Loading and is replaced once by load. After that, only loadMoreReaders changes it,
     * and only when it is Success.
     */
    private val _readersState = MutableStateFlow<ReadersState>(ReadersState.Loading)
    val readersState: StateFlow<ReadersState> = _readersState.asStateFlow()

    /**
     * Set only on the own-group-message path of load. loadMoreReaders returns early while it is
     * null.
     */
    private var readersGroupId: Int? = null
    /**
     * Holds the cursor for the next page and is replaced by every successful page. It is passed to
     * the repository unchanged, null included.
     */
    private var readersNextCursor: String? = null
    private val _readersLoadingMore = MutableStateFlow(false)
    val readersLoadingMore: StateFlow<Boolean> = _readersLoadingMore.asStateFlow()

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            val msg = chatRepository.getMessageById(messageId)
            if (msg == null) {
                L.w("MESSAGE_DETAIL: message $messageId not found")
                _readersState.value = ReadersState.Error("消息不存在")
                return@launch
            }
            _message.value = msg

            // Exceptions from the lookup become null. A failed or missing conversation therefore
            // gives type 0, and readByPeer(null) then compares seq against 0.
            val conv = runCatching { chatRepository.getConversation(msg.convId) }.getOrNull()
            val type = conv?.type ?: 0
            _convType.value = type
            if (conv != null) {
                _convInfo.value = ConvInfo(
                    name = conv.name,
                    avatarKey = conv.avatarStorageKey,
                    type = type,
                )
            }

            // Single chat: read / unread status only
            if (type == 0) {
                // Read as the chat marks it
                _readersState.value = ReadersState.PrivateStatus(isRead = msg.readByPeer(conv))
                return@launch
            }

            // Group chat
            if (type == 1 && !msg.isFromMe) {
                _readersState.value = ReadersState.Hidden("无法查看其他成员的消息阅读者列表")
                return@launch
            }
            // Reached only for types other than 0 and 1, because type 1 either returned above or
            // is the user's own message.
            if (type != 1 || !msg.isFromMe) {
                _readersState.value = ReadersState.Error("未知会话类型")
                return@launch
            }

            // Group + isFromMe: load readers
            val groupId = conv?.groupId ?: run {
                _readersState.value = ReadersState.Error("群组信息不存在")
                return@launch
            }
            readersGroupId = groupId

            chatRepository.getGroupMessageReaders(groupId, msg.id)
                .onSuccess { result ->
                    readersNextCursor = result.next_cursor
                    _readersState.value = ReadersState.Success(
                        readers = result.readers,
                        total = result.count,
                        hasMore = result.has_more,
                    )
                }
                .onFailure { e ->
                    val msg2 = e.message ?: ""
                    // The failure text is matched loosely: for example, "Permission denied" or any
                    // text containing 禁 or 策略 becomes Denied. Anything else, including a null
                    // message, becomes Error.
                    if (msg2.contains("禁") || msg2.contains("forbid", ignoreCase = true)
                        || msg2.contains("permission", ignoreCase = true)
                        || msg2.contains("策略")
                    ) {
                        _readersState.value = ReadersState.Denied("群策略禁止查看阅读者列表")
                    } else {
                        _readersState.value = ReadersState.Error(msg2)
                    }
                }
        }
    }

    fun loadMoreReaders() {
        val current = _readersState.value
        // Paging runs only from Success with hasMore, and never while a page is loading, so
        // repeated calls do not send duplicate requests.
        if (current !is ReadersState.Success || !current.hasMore || _readersLoadingMore.value) return
        val gid = readersGroupId ?: return
        val msgId = _message.value?.id ?: return
        viewModelScope.launch {
            _readersLoadingMore.value = true
            chatRepository.getGroupMessageReaders(gid, msgId, cursor = readersNextCursor)
                .onSuccess { result ->
                    readersNextCursor = result.next_cursor
                    _readersState.value = ReadersState.Success(
                        readers = (current.readers + result.readers).distinctBy { it.id },
                        total = result.count,
                        hasMore = result.has_more,
                    )
                }
                .onFailure { L.e("MESSAGE_DETAIL: loadMoreReaders failed: ${it.message}") }
            // Reset after either outcome. On failure the previous Success and cursor stay, so a
            // later call retries the same page.
            _readersLoadingMore.value = false
        }
    }

    /**
     * Each load ends in exactly one of these states, and only Success carries paging data.
     */
    sealed class ReadersState {
        object Loading : ReadersState()
        data class Success(
            val readers: List<MessageReader>,
            val total: Int,
            val hasMore: Boolean,
        ) : ReadersState()
        data class PrivateStatus(val isRead: Boolean) : ReadersState()
        data class Hidden(val reason: String) : ReadersState()
        data class Denied(val reason: String) : ReadersState()
        data class Error(val message: String) : ReadersState()
    }

    /**
     * Published only when the conversation was found. type mirrors the resolved conversation type.
     */
    data class ConvInfo(val name: String, val avatarKey: String?, val type: Int)
}

/** Whether the peer has read this own message: sent, and up to the conversation's peer read position (102 and the history move it on). */
internal fun MessageEntity.readByPeer(conv: ConversationEntity?) =
    status != MessageStatus.SENDING && status != MessageStatus.FAILED && seq <= (conv?.peerLastReadMsgId?.toLongOrNull() ?: 0L)

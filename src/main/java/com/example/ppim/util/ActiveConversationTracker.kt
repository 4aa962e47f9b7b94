/*
 * Holds at most one active conversation id in a StateFlow, so collectors see each change and
 * callers can also read it synchronously. A clear takes effect only for the id currently set.
 */
package com.example.ppim.util

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 当前前台活跃会话追踪器 (Singleton)
 */
@Singleton
class ActiveConversationTracker @Inject constructor() {

    private val _activeConversationId = MutableStateFlow<Int?>(null)
    val activeConversationId: StateFlow<Int?> = _activeConversationId.asStateFlow()

    fun setActiveConversation(convId: Int) {
        L.d("ConversationTracker: Set active conversation to $convId")
        _activeConversationId.value = convId
    }

    /**
     * A clear for a stale id, e.g. clear(5) while 7 is active, leaves 7 in place, so an
     * out-of-order clear after set(7) cannot drop the newer value.
     */
    fun clearActiveConversation(convId: Int) {
        // 只有当当前活跃的是传入的 convId 时才清除
        if (_activeConversationId.value == convId) {
            L.d("ConversationTracker: Clear active conversation $convId")
            _activeConversationId.value = null
        } else {
            L.d("ConversationTracker: Skip clear $convId (active=${_activeConversationId.value})")
        }
    }

    fun isConversationActive(convId: Int): Boolean {
        return _activeConversationId.value == convId
    }

    fun currentActiveConversationId(): Int? = _activeConversationId.value
}

package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.example.ppim.util.L

/**
 * Apply pinned messages list from flow to UI state.
 */
internal fun ChatViewModel.applyPinnedMessages(list: List<PinnedMessageEntity>) {
    // Replaces the whole list; an empty list clears the pinned messages.
    _pinnedMessages.value = list
    L.d("CHAT_VM: Loaded ${list.size} pinned messages")
}

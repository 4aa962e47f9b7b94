package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.entity.MessageEntity

// --- Unread reconciliation ---

/**
 * Reconciles the unread counter of the open chat when the conversation still
 * reports unread messages.
 */
internal suspend fun ChatViewModel.reconcileUnreadOnOpen(
    convId: Int,
    latestPeerMsg: MessageEntity?,
    owner: AccountEpochSnapshot
) {
    val conv = chatRepository.getConversation(convId) ?: return
    // A missing conversation, or an unread count of zero or less, needs no reconciliation, so
    // nothing is written.
    if (conv.unreadCount <= 0) return
    // When the latest peer message is the conversation's last message, this function does nothing.
    if (latestPeerMsg == null || latestPeerMsg.id != conv.lastMsgId) {
        // The latest peer message is not the conversation's last message:
        // reconcile the unread count without sending a read receipt.
        chatRepository.reconcileUnreadOnOpen(convId, owner)
    }
}

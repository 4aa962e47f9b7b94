/*
 * Marks a conversation read up to a peer message only when its unread count is positive.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.MessageEntity

internal suspend fun ChatViewModel.markReadIfUnread(convId: Int, convType: Int, latestPeerMsg: MessageEntity) {
    if ((chatRepository.getConversation(convId)?.unreadCount ?: 0) <= 0) return
    chatRepository.markAsRead(convId, convType, latestPeerMsg.id)
}

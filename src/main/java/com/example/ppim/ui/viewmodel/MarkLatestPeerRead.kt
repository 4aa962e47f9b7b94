/*
 * Sends a read mark for the conversation up to the given peer message's id, with no unread check.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.MessageEntity

internal suspend fun ChatViewModel.markLatestPeerRead(convId: Int, convType: Int, latestPeerMsg: MessageEntity) {
    chatRepository.markAsRead(convId, convType, latestPeerMsg.id)
}

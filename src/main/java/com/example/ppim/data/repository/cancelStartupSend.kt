package com.example.ppim.data.repository

/**
 * Passes ownerUserId so the status change is scoped to that account.
 */
internal suspend fun ChatRepository.cancelStartupSend(item: ChatRepository.StartupSend, ownerUserId: Int) {
    // Status 2 is only applied while the message is still in the sending state.
    messageDao.updateStatusIfSending(
        item.messageId,
        2,
        ownerUserId
    )
}

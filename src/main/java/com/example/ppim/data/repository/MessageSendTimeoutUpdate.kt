package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

/**
 * Timeout: only mark failed (status 2) if the send is still in SENDING.
 *
 * nested in messageSendTimeoutCoordinator.
 */
internal class MessageSendTimeoutUpdate(
    private val repository: ChatRepository,
    private val messageId: String,
    private val owner: AccountEpochSnapshot,
) {
    suspend operator fun invoke() {
        repository.messageDao.updateStatusIfSending(messageId, MessageStatus.FAILED, owner.userId)
    }
}

/*
 * Deletes the local message row keyed by client message id and user id through the message DAO.
 */
package com.example.ppim.data.repository

internal class HealLocalRowBlock(
    private val repository: ChatRepository,
    private val clientMsgId: String,
    private val myUserId: Int,
) {
    suspend operator fun invoke() {
            repository.messageDao.deleteMessageById(clientMsgId, myUserId)
    }
}

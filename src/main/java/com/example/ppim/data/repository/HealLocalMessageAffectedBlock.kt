/*
 * Heals a local message row using its client id, server id, seq and timestamp for this user, and
 * returns the DAO's Int result unchanged.
 */
package com.example.ppim.data.repository

internal class HealLocalMessageAffectedBlock(
    private val repository: ChatRepository,
    private val clientMsgId: String,
    private val serverId: String,
    private val seq: Long,
    private val timestamp: Long,
    private val myUserId: Int,
) {
    suspend operator fun invoke(): Int {
            return repository.messageDao.healLocalMessageFromServer(
                clientMsgId,
                serverId,
                seq,
                timestamp,
                myUserId
            )
    }
}

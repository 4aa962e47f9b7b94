package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

/**
 * nested in markAsRead.
 * Save pending read report; returns whether it was persisted.
 */
internal class SavePendingReadReport(
    private val repository: ChatRepository,
    private val convId: Int,
    private val authoritativeConvType: Int,
    private val lastMsgId: String,
    private val ownerId: Int,
    private val owner: AccountEpochSnapshot,
) {
    suspend fun invoke(): Boolean = repository.accountManager.savePendingReadReport(
            convId,
            authoritativeConvType,
            lastMsgId,
            ownerId,
            owner.epoch,
        )
}

/*
 * Pairs a media message's client ID with its owning AccountEpochSnapshot.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

data class PendingMediaMessageHandle(
    val clientMsgId: String,
    val owner: AccountEpochSnapshot,
)

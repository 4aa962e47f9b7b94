/*
 * Identifies a conversation by id and type, together with the id of the last message read in it.
 */
package com.example.ppim.data.local

data class PendingReadReport(
    val convId: Int,
    val convType: Int,
    val lastReadMsgId: String
)

package com.example.ppim.data.local.dao

import androidx.room.ColumnInfo

/**
 * Partial conversations row. Column names must match the SELECT in getUnreadSnapshotPositions.
 */
data class ConversationUnreadPosition(
    val id: Int,
    @ColumnInfo(name = "last_msg_id")
    val lastMsgId: String?,
    @ColumnInfo(name = "cleared_before_msg_id")
    val clearedBeforeMsgId: String?,
    @ColumnInfo(name = "unread_count")
    val unreadCount: Int,
    @ColumnInfo(name = "has_mention_me")
    val hasMentionMe: Boolean
)

package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** 删除记录：messageId + 所属用户 + 删除时间。 */
@Entity(tableName = "deleted_messages", primaryKeys = ["message_id", "owner_id"])
data class DeletedMessageEntity(
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "owner_id") val ownerId: Int,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long
)

package com.example.ppim.data.local.entity

import androidx.room.Entity

/** 删除记录：messageId + 所属用户 + 删除时间。 */
@Entity(tableName = "deleted_messages", primaryKeys = ["messageId", "ownerId"])
data class DeletedMessageEntity(
    val messageId: String,
    val ownerId: Int,
    val deletedAt: Long
)

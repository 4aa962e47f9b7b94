package com.example.ppim.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only the three ids and nickname must be given; every other field has a default.
 * A member is stored once per owner and group; id is generated on insert.
 */
@Entity(tableName = "group_members", indices = [Index(value = ["ownerId", "groupId", "userId"], unique = true)])
data class GroupMemberEntity(
    val groupId: Int,
    val userId: Int,
    val ownerId: Int,
    val nickname: String?,
    val cardName: String? = null,
    val avatarStorageKey: String? = null,
    val role: Int = 0,
    val isDeactivated: Boolean = false,      // 成员账号是否已注销
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0
)

package com.example.ppim.data.local.entity

/**
 * Only the three ids and nickname must be given; every other field has a default.
 */
data class GroupMemberEntity(
    val groupId: Int,
    val userId: Int,
    val ownerId: Int,
    val nickname: String?,
    val cardName: String? = null,
    val avatarStorageKey: String? = null,
    val role: Int = 0,
    val isDeactivated: Boolean = false      // 成员账号是否已注销
)

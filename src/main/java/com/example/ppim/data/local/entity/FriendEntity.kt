package com.example.ppim.data.local.entity

/** ownerId: which user owns this friend entry */
data class FriendEntity(
    val id: Int,
    val ownerId: Int,
    val username: String,
    val nickname: String,
    val remark: String? = null,
    val avatarStorageKey: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    val isBlocked: Boolean = false,
    val isFriend: Boolean = true,
    val online: Boolean = false,
    val lastSeen: String? = null,
    val isDeactivated: Boolean = false,
)

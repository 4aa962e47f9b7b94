package com.example.ppim.data.remote.dto

/** 单个好友的在离线状态。 */
data class FriendPresenceDto(
    val id: Int,
    val online: Boolean,
    val last_seen: String? = null,
)

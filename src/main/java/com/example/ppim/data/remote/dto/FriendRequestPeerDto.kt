package com.example.ppim.data.remote.dto

/**
 * 好友申请中的对端用户
 */
data class FriendRequestPeerDto(
    val id: Int,
    val username: String,
    val nickname: String?,
    val sex: Int?,
    val description: String?,
    val avatar_storage_key: String?
)

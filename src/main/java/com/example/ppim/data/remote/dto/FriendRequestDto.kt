package com.example.ppim.data.remote.dto

/**
 * 好友申请列表项
 */
data class FriendRequestDto(
    val id: Int,
    val sender_id: Int,
    val receiver_id: Int,
    val message: String?,
    val status: Int,
    /** 创建时间（可空） */
    val created_at: Long?,
    /** 最后更新时间（可空） */
    val updated_at: Long?,
    /** 对端用户公开信息 */
    val peer: FriendRequestPeerDto
)

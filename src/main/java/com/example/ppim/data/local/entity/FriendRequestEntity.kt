package com.example.ppim.data.local.entity

/**
 * ownerId: which user owns this request; message, peerUsername, peerAvatarKey, peerSex may be
 * null.
 */
data class FriendRequestEntity(
    val id: Int,
    val ownerId: Int,
    val senderId: Int,
    val receiverId: Int,
    val message: String?,
    val status: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val peerId: Int,
    val peerNickname: String,
    val peerUsername: String?,
    val peerAvatarKey: String?,
    val peerSex: Int?,
)

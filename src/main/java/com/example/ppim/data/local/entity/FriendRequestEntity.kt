/*
 * Room entity for friend requests cached per owning user, with the sender, receiver and flattened
 * peer profile kept on each row.
 */
package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key lets one request id appear once for each owner_id.
 */
@Entity(tableName = "friend_requests", primaryKeys = ["id", "owner_id"])
data class FriendRequestEntity(
    val id: Int,
    @ColumnInfo(name = "owner_id") val ownerId: Int,
    @ColumnInfo(name = "from_user_id") val senderId: Int,
    @ColumnInfo(name = "to_user_id") val receiverId: Int,
    val message: String?,
    val status: Int,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    val peerId: Int,
    val peerNickname: String,
    val peerUsername: String?,
    val peerAvatarKey: String?,
    val peerSex: Int?,
)

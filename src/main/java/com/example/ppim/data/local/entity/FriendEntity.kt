package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/** ownerId: which user owns this friend entry */
@Entity(tableName = "users", primaryKeys = ["id", "owner_id"])
data class FriendEntity(
    val id: Int,
    @ColumnInfo(name = "owner_id") val ownerId: Int,
    val username: String,
    val nickname: String,
    val remark: String? = null,
    @ColumnInfo(name = "avatar_url") val avatarStorageKey: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    @ColumnInfo(name = "is_blocked") val isBlocked: Boolean = false,
    val isFriend: Boolean = true,
    @ColumnInfo(name = "is_online") val online: Boolean = false,
    @ColumnInfo(name = "last_seen") val lastSeen: String? = null,
    @ColumnInfo(name = "is_deactivated") val isDeactivated: Boolean = false,
)

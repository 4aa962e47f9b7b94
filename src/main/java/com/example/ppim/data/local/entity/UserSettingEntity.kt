package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached per-user preferences.
 * Keyed by the logged-in user's ownerId.
 */
@Entity(tableName = "user_settings")
data class UserSettingEntity(
    @PrimaryKey @ColumnInfo(name = "userId") val ownerId: Int,
    val findMeMethod: Int = 0,
    val allowGroupInviteFromFriends: Int = 1,
    val allowMultiDeviceOnline: Boolean = true
)

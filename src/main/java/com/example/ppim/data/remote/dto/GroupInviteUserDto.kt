/*
 * User summary for an invite, where nickname and avatar key may be null.
 */
package com.example.ppim.data.remote.dto

data class GroupInviteUserDto(
    val id: Int,
    val nickname: String?,
    val avatar_storage_key: String?,
)

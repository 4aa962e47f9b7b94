package com.example.ppim.data.remote.dto

/** 好友简要信息。 */
data class FriendDto(
    val id: Int,
    val username: String,
    val nickname: String?,
    val remark: String?,
    val online: Boolean?,
    val avatar_storage_key: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    val last_seen: String? = null,
    val birthday: String? = null,
    val created_at: Long? = null,
    val is_deactivated: Boolean? = null,
    val profession: String? = null,
) {
    val avatarUrl: String?
        get() = avatar_storage_key
}

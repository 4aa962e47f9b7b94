/*
 * Carries a user's profile as the server sends it, with snake_case property names and nullable
 * fields for optional values.
 */
package com.example.ppim.data.remote.dto

/**
 * Only id and is_friend must be passed as non-null constructor arguments.
 */
data class FriendProfileDto(
    val id: Int,
    val username: String?,
    val nickname: String?,
    val remark: String?,
    val is_friend: Boolean,
    val sex: Int?,
    val online: Boolean?,
    val last_seen: String?,
    val avatar_storage_key: String?,
    val description: String?,
    /** 生日，可空 */
    val birthday: String? = null,
    /** 注册时间，可空 */
    val created_at: Long? = null,
    /** 是否已停用（可空） */
    val is_deactivated: Boolean? = null,
    val recent_dynamic_posts: List<DynamicPostBriefDto> = emptyList(),
)

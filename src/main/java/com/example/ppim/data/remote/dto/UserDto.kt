package com.example.ppim.data.remote.dto

// === 用户 ===
data class UserDto(
    val id: Int,
    val username: String,
    val nickname: String,
    val avatar_storage_key: String?,
    val phone: String? = null,
    val sex: Int? = null,
    val birthday: String? = null,
    val description: String? = null,
    val recent_dynamic_posts: List<DynamicPostBriefDto> = emptyList(),
    val dynamic_post_enabled: Boolean? = null
)

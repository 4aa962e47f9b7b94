/*
 * One group in search results, where number, description, avatar, visibility and approval may be
 * null.
 */
package com.example.ppim.data.remote.dto

data class GroupSearchDto(
    val id: Int,
    val group_number: String?,
    val name: String,
    val description: String?,
    val avatar_storage_key: String? = null,
    val member_count: Int,
    val is_public: Boolean?,
    val join_approval: Int?,
)

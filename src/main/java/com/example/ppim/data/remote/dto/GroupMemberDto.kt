/*
 * Describes one group member, with role given as an integer code. Only id and role lack defaults;
 * every other field is nullable and defaults to null, including the nested profile access object.
 */
package com.example.ppim.data.remote.dto

data class GroupMemberDto(
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val role: Int,
    val joined_at: Long? = null,
    val avatar_storage_key: String? = null,
    val card_name: String? = null,
    val is_muted: Boolean? = null,
    val online: Boolean? = null,
    val is_deactivated: Boolean? = null,
    val profile_contract_version: Int? = null,
    val is_friend: Boolean? = null,
    val relationship_state: String? = null,
    val profile_access: com.example.ppim.data.remote.dto.GroupProfileAccessDto? = null,
)

/*
 * Holds one group member's profile fields. Only id is required; every other property defaults to
 * null, so a profile can be built from id alone. Property names keep snake_case, and role, sex and
 * relationship state stay raw Int or String values.
 */
package com.example.ppim.data.remote.dto

data class GroupMemberProfileDto(
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val avatar_storage_key: String? = null,
    val card_name: String? = null,
    val target_role: Int? = null,
    val sex: Int? = null,
    val description: String? = null,
    val birthday: String? = null,
    val online: Boolean? = null,
    val last_seen: String? = null,
    val is_friend: Boolean? = null,
    val relationship_state: String? = null,
    val is_deactivated: Boolean? = null,
    val profile_contract_version: Int? = null,
    val profile_access: GroupProfileAccessDto? = null
)

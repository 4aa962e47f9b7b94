/*
 * Holds one group's details as the remote layer receives them: identity and size, the caller's own
 * membership in it, owner information, group settings, and the actions the caller is allowed to
 * take.
 */
package com.example.ppim.data.remote.dto

/**
 * Only id, name and member_count are non-null. group_number and description may be null but have
 * no default, so Kotlin callers must pass them. Every other field defaults to null, so a missing
 * value stays distinguishable from false or zero. Being a data class, it compares by value, and
 * copy can change single fields.
 */
data class GroupDto(
    val id: Int,
    val group_number: String?,
    val name: String,
    val description: String?,
    val member_count: Int,
    val my_role: Int? = null,
    val owner_id: Int? = null,
    val owner_name: String? = null,
    val owner_avatar_storage_key: String? = null,
    val owner_description: String? = null,
    val creator: Int? = null,
    val forbidden_speech: Boolean? = null,
    val can_manage_members: Boolean? = null,
    val avatar_storage_key: String? = null,
    val my_card_name: String? = null,
    val my_joined_at: Long? = null,
    val my_is_muted: Boolean? = null,
    // Permission & Settings fields
    val invite_permission: Int? = null,
    val join_approval: Int? = null,
    val is_public: Boolean? = null,
    val allow_images: Boolean? = null,
    val allow_files: Boolean? = null,
    val allow_read_msg_history: Boolean? = null,
    val allow_profile_view: Boolean? = null,
    val allow_nickname_edit: Boolean? = null,
    val allow_name_search: Boolean? = null,
    val show_service_message: Boolean? = null,
    val allow_show_read_status: Boolean? = null,
    val show_read_details: Boolean? = null,
    val mute_exempt_roles: Int? = null,
    val can_edit_settings: Boolean? = null,
    val can_kick: Boolean? = null,
    val can_set_admin: Boolean? = null,
    val can_transfer_owner: Boolean? = null
)

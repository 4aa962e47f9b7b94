/*
 * One group invitation or join request, with optional inviter, invitee and applicant details and
 * the caller's allowed actions.
 */
package com.example.ppim.data.remote.dto

/**
 * Only applicant has a default, so it is null when omitted.
 */
data class GroupInviteDto(
    val id: Int,
    val group_id: Int,
    val join_method: Int,
    val from_user_id: Int,
    val to_user_id: Int?,
    val message: String?,
    val status: Int,
    val created_at: Long,
    val group_name: String?,
    val inviter: GroupInviteUserDto?,
    val invitee: GroupInviteUserDto?,
    val operate_as: String?,
    val can_operate: Boolean,
    val allowed_actions: List<String>?,
    val my_role_in_group: Int?,
    val join_approval: Int?,
    val applicant: GroupInviteUserDto? = null
)

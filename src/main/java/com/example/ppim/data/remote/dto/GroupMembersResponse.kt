package com.example.ppim.data.remote.dto

/**
 * A page of members with has_more and a nullable next_cursor; no field has a default.
 */
data class GroupMembersResponse(
    val items: List<GroupMemberDto>,
    val has_more: Boolean,
    val next_cursor: String?
)

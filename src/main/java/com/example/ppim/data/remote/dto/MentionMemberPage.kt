/*
 * Groups a list of MentionMember entries with a nullable next_cursor string and a has_more flag.
 */
package com.example.ppim.data.remote.dto

data class MentionMemberPage(
    val members: List<MentionMember>,
    val next_cursor: String?,
    val has_more: Boolean
)

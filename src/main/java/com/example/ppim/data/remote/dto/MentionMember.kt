/*
 * Holds a member's integer id and display name; the avatar storage key defaults to null.
 */
package com.example.ppim.data.remote.dto

data class MentionMember(
    val user_id: Int,
    val display_name: String,
    val avatar_storage_key: String? = null
)

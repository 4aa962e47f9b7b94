/*
 * Holds one comment on a post, with author details, text, creation time and an optional reply
 * target.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostComment(
    val id: String,
    val user_id: Long,
    val user_name: String = "",
    val user_avatar: String? = null,
    val reply_to_comment_id: String? = null,
    val reply_to_name: String? = null,
    val content: String,
    val created_at: Long,
)

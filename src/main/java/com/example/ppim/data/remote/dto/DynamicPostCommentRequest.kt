/*
 * Only the post id and content are required; reply_to_comment_id defaults to null when not given.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCommentRequest(
    val dynamic_post_id: String,
    val content: String,
    val reply_to_comment_id: String? = null
)

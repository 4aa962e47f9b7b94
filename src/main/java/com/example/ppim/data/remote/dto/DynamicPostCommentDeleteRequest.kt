/*
 * Wraps the id of one comment as a request body.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCommentDeleteRequest(
    val comment_id: String,
)

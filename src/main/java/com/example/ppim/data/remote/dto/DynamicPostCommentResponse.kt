/*
 * Wraps exactly one comment, which is non-nullable, so the comment is always present.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCommentResponse(
    val comment: DynamicPostComment
)

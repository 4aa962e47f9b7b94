/*
 * Holds one page of comments; the defaults describe an empty page with no cursor and has_more
 * false.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCommentPageResponse(
    val items: List<DynamicPostComment> = emptyList(),
    val next_cursor: String? = null,
    val has_more: Boolean = false
)

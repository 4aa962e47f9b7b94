/*
 * Same page shape as the interaction page, but its items are DynamicPostActor entries.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostLikePageResponse(
    val items: List<DynamicPostActor> = emptyList(),
    val next_cursor: String? = null,
    val has_more: Boolean = false
)

/*
 * Carries one page of post cards, a cursor and a has_more flag for paging, and an optional owner.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCardPageResponse(
    val items: List<DynamicPostCardItem> = emptyList(),
    val next_cursor: String? = null,
    val has_more: Boolean = false,
    val owner: DynamicPostOwner? = null,
)

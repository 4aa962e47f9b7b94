/*
 * Holds one page of interaction items with a next cursor and a has-more flag; every field has a
 * default, so an empty page needs no arguments.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostInteractionPageResponse(
    val items: List<DynamicPostInteractionItem> = emptyList(),
    val next_cursor: String? = null,
    val has_more: Boolean = false
)

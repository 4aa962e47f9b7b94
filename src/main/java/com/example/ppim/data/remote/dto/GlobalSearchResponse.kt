/*
 * One page of search results grouped by conversation, plus a more-results flag.
 */
package com.example.ppim.data.remote.dto

data class GlobalSearchResponse(
    val conversations: List<SearchConversationGroup>,
    val has_more: Boolean
)

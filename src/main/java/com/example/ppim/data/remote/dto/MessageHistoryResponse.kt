/*
 * One history page: items, plus has_more and next_cursor for paging onward.
 */
package com.example.ppim.data.remote.dto

data class MessageHistoryResponse(
    val items: List<MessageDto>,
    val has_more: Boolean,
    val next_cursor: String?
)

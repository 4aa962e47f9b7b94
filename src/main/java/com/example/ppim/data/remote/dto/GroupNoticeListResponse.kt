/*
 * One page of group notices, where next_cursor and has_more describe what follows.
 */
package com.example.ppim.data.remote.dto

data class GroupNoticeListResponse(
    val items: List<GroupNoticeDto>,
    val next_cursor: String? = null,
    val has_more: Boolean,
)

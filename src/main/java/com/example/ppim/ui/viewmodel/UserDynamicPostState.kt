/*
 * Immutable snapshot of one user's paged post list: the loaded items, their owner, a cursor for
 * the next page, and separate flags and errors for the first load and for loading more.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.DynamicPostCardItem
import com.example.ppim.data.remote.dto.DynamicPostOwner

data class UserDynamicPostState(
    val userId: Long,
    val items: List<DynamicPostCardItem> = emptyList(),
    val owner: DynamicPostOwner? = null,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val paginationError: String? = null,
    val generation: Long = 0L
)

/*
 * Immutable snapshot of a paged post feed: the loaded cards, a cursor and flag for fetching more,
 * separate status and error fields for refresh versus load-more, a generation number, and the
 * saved scroll position.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.DynamicPostCardItem

data class DynamicPostFeedState(
    val items: List<DynamicPostCardItem> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val initialized: Boolean = false,
    val refreshing: Boolean = false,
    /** 下拉刷新转圈是否可见，与 [refreshing] 分开记录。 */
    val refreshIndicatorVisible: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val paginationError: String? = null,
    val generation: Long = 0L,
    /** 列表滚动位置。 */
    val scrollIndex: Int = 0,
    val scrollOffset: Int = 0
)

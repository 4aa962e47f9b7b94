/*
 * Immutable UI state for one dynamic post's detail view: the post and its comment list load
 * separately, each with its own loading flag and error.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostDetailItem

data class DynamicPostDetailState(
    val dynamicPostId: String? = null,
    val item: DynamicPostDetailItem? = null,
    val comments: List<DynamicPostComment> = emptyList(),
    val commentsCursor: String? = null,
    val commentsHasMore: Boolean = false,
    val loading: Boolean = false,
    val commentsLoading: Boolean = false,
    val error: String? = null,
    val commentsError: String? = null,
    val generation: Long = 0L,
)

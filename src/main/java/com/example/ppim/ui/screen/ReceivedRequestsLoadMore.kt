/*
 * Captures the loading flag and load callback at construction and draws LoadMoreRow with them each
 * time it is invoked, for the received list.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * ReceivedRequestsLoadMore - NewFriendsScreen 辅助类
 */
internal class ReceivedRequestsLoadMore(
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        LoadMoreRow(isLoadingMore, onLoadMore)
    }
}

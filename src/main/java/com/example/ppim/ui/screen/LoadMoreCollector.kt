package com.example.ppim.ui.screen

import com.example.ppim.ui.viewmodel.DynamicPostFeedState
import com.example.ppim.ui.viewmodel.MessageDetailViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val state: DynamicPostFeedState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Load the next page once the visible index is within three items of the end.
        if (value >= state.items.lastIndex - 3 && state.hasMore && !state.loadingMore) {
            onLoadMore()
        }
    }
}

private class ReadersLoadMoreCollector(
    private val viewModel: MessageDetailViewModel,
) : FlowCollector<Boolean> {

    /**
     * Only true emissions request more readers; false is ignored.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel.loadMoreReaders()
        }
    }
}

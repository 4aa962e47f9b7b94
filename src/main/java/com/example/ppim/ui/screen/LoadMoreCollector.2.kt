package com.example.ppim.ui.screen

import com.example.ppim.ui.viewmodel.MessageDetailViewModel
import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(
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

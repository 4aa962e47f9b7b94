/*
 * Collects the chat list's first visible index and triggers loading of older history when the list
 * is near its end. Each emitted index is first checked against the list's current layout. It is
 * then checked against the paging, loading and query-readiness states before the view model is
 * asked for more.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.ui.viewmodel.MessageQueryState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatHistoryLoadCollector(
    private val listState: LazyListState,
    private val viewModel: ChatViewModel,
    private val convIdInt: Int,
    private val hasMore: State<Boolean>,
    private val isLoading: State<Boolean>,
    private val messageQueryState: State<MessageQueryState>,
    private val messages: State<List<MessageEntity>>
) : FlowCollector<Int?> {
    override suspend fun emit(firstVisibleItemIndex: Int?) {
        val totalItemsCount = listState.layoutInfo.totalItemsCount
        // Only the last two positions pass: with 20 items, index 18 or 19 goes on, while 17 or a
        // null index returns.
        if (firstVisibleItemIndex == null || totalItemsCount <= 0 || firstVisibleItemIndex < totalItemsCount - 2) {
            return
        }
        if (hasMore.value &&
            !isLoading.value &&
            messageQueryState.value == MessageQueryState.READY &&
            messages.value.isNotEmpty()
        ) {
            viewModel.loadMoreHistory(convIdInt)
        }
    }
}

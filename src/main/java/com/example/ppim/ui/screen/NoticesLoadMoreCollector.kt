/*
 * Receives list indices from a flow and asks the view model for the next page of notices when an
 * index comes near the end of the loaded list.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.State
import com.example.ppim.data.remote.dto.GroupNoticeDto
import com.example.ppim.ui.viewmodel.GroupViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * 触底检测 Collector
 */
internal class NoticesLoadMoreCollector(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val notices: State<List<GroupNoticeDto>>,
    private val noticesHasMore: State<Boolean>,
    private val noticesLoading: State<Boolean>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        val idx = value ?: return
        // Fires within five items of the end: with 20 notices, any index of 15 or more loads more,
        // but only if more pages exist, no load is running and the list is not empty.
        if (idx >= notices.value.size - 5 &&
            noticesHasMore.value && !noticesLoading.value &&
            notices.value.isNotEmpty()) {
            viewModel.loadNotices(groupId.toInt(), loadMore = true)
        }
    }
}

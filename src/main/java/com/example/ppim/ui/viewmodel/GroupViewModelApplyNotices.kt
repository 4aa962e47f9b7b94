/*
 * Folds a page of group notices into view model state, appending or replacing by loadMore, and
 * offers a factory that binds loadMore into a reusable page callback.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupNoticeListResponse
import com.example.ppim.util.L

suspend fun GroupViewModel.applyNotices(
    response: GroupNoticeListResponse,
    loadMore: Boolean,
) {
    if (loadMore) {
        // A null items field counts as an empty page, so the held list stays as it was.
        _notices.value = _notices.value + (response.items ?: emptyList())
    } else {
        _notices.value = response.items ?: emptyList()
    }
    _noticesHasMore.value = response.has_more
    _noticesLoading.value = false
    L.d("GROUP_VM: Notices loaded: count=${response.items?.size}, hasMore=${response.has_more}")
}

/** A page of notices goes into the view model's list, appended when loadMore. */
internal fun noticesPageLoader(
    loadMore: Boolean,
    viewModel: GroupViewModel,
): suspend (GroupNoticeListResponse) -> Unit = { viewModel.applyNotices(it, loadMore) }

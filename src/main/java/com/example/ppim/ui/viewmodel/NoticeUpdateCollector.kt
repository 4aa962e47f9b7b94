/*
 * Handles the result flow of a notice update. On success it asks the view model to reload the
 * group's notices, then passes the result message to onSuccess. On error it logs the message and
 * forwards it. Loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

/** Collector that refreshes notices and reports the outcome of a notice update. */
internal class NoticeUpdateCollector(
    private val viewModel: GroupViewModel,
    private val groupId: Int,
    private val noticeId: Int,
    private val imageId: Int?,
    private val fileIds: List<Int>,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Int>> {
    override suspend fun emit(value: Resource<Int>) {
        when (value) {
            is Resource.Success -> {
                // The Int payload of Success is never read; only the refresh and the message are
                // used.
                viewModel.loadNotices(groupId)
                L.d("GROUP_VM: Notice $noticeId updated in group $groupId, image=$imageId, files=$fileIds")
                onSuccess(value.message)
            }
            is Resource.Loading -> { }
            is Resource.Error -> {
                L.e("GROUP_VM: Update notice failed: ${value.message}")
                onError(value.message!!)
            }
        }
    }
}

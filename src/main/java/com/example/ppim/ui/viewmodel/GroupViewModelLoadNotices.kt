/*
 * Fetches one page of a group's notices and turns the repository's resource stream into view model
 * state. The loading emission raises the notices loading flag, and an error clears it and logs.
 * Success handling is built by noticesPageLoader from loadMore.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.collectResource

internal class GroupViewModelLoadNotices(
    private val groupId: Int,
    private val loadMore: Boolean,
    private val beforeId: Int?,
    private val viewModel: GroupViewModel,
) {
    suspend operator fun invoke() {
        L.d("GROUP_VM: Loading notices for group $groupId, loadMore=$loadMore, beforeId=$beforeId")
        // Requests pages of 20, with beforeId forwarded exactly as given, including null.
        viewModel.groupRepository.getGroupNotices(groupId, 20, beforeId).collectResource(
            onLoading = { viewModel._noticesLoading.value = true },
            onSuccess = noticesPageLoader(loadMore, viewModel),
            onError = { error ->
                viewModel._noticesLoading.value = false
                L.e("GROUP_VM: Load notices failed: $error")
            }
        )
    }
}

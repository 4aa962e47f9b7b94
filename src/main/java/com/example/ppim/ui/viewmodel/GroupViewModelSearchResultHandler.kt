/*
 * Publishes a finished public group search into the view model. It stores the result list and then
 * clears the search loading flag, so both change in one call.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.util.L

internal class GroupViewModelSearchResultHandler(
    private val viewModel: GroupViewModel,
) {
    suspend operator fun invoke(results: List<GroupSearchDto>) {
        viewModel._publicGroupSearchResults.value = results
        viewModel._searchPublicGroupLoading.value = false
        L.d("GROUP_VM: Search found ${results.size} groups")
    }
}

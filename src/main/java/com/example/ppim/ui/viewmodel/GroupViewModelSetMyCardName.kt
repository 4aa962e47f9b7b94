/*
 * Sends the current user's card name for one group to the repository. The result flow is collected
 * by GroupViewModelSetMyCardNameCollector, which refreshes group data on success and forwards the
 * outcome to the callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.LogRedact

internal class GroupViewModelSetMyCardName(
    private val groupId: Int,
    private val cardName: String,
    private val viewModel: GroupViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
) {
    suspend operator fun invoke() {
        // The card name goes into the log only through LogRedact.preview, never as the raw string.
        L.d("GROUP_VM: Setting card name for group $groupId, name=${LogRedact.preview(cardName)}")
        viewModel.groupRepository.setMyCardName(groupId, cardName).collect(
            GroupViewModelSetMyCardNameCollector(
                viewModel = viewModel,
                groupId = groupId,
                onSuccess = onSuccess,
                onError = onError,
            )
        )
    }
}

/*
 * Asks the repository to mute or unmute one group member. Every emission of the returned flow goes
 * to a GroupViewModelSetMemberMuteCollector, which patches the local member list on success and
 * reports back through the caller's callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.setMemberMute
import com.example.ppim.util.L

internal class GroupViewModelSetMemberMute(
    private val mute: Boolean,
    private val userId: Int,
    private val groupId: Int,
    private val viewModel: GroupViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
) {
    suspend operator fun invoke() {
        L.d("GROUP_VM: Setting mute=$mute for member $userId in group $groupId")
        // This call suspends until the repository flow completes, so invoke returns only after the
        // final emission.
        viewModel.groupRepository.setMemberMute(groupId, userId, mute).collect(
            GroupViewModelSetMemberMuteCollector(
                viewModel = viewModel,
                userId = userId,
                mute = mute,
                groupId = groupId,
                onSuccess = onSuccess,
                onError = onError,
            )
        )
    }
}

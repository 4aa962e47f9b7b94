/*
 * Sends invites for a list of users to one group with a message, collecting the repository's
 * inviteToGroup flow through an InviteToGroupCollector that reports to the given callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

internal class InviteToGroupTask(private val userIds: List<Int>, private val groupId: Int, private val viewModel: GroupViewModel, private val message: String, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) {

    suspend operator fun invoke() {
        L.d("GROUP_VM: Inviting ${userIds.size} users to group $groupId")
        // The constructor takes userIds before groupId, while the repository call takes groupId
        // first.
        viewModel.groupRepository.inviteToGroup(groupId, userIds, message).collect(InviteToGroupCollector(this.groupId, this.userIds, this.onSuccess, this.onError))
    }
}

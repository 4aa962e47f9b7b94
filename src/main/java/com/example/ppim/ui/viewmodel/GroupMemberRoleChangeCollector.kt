/*
 * Applies a member-role change event to the view model after checking that its owner user and
 * epoch match the current account. For the active group it updates the cached own role and reloads
 * group info; for the group whose members are shown, it patches that member's role and restarts
 * the member load with the current keyword.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.GroupMemberRoleChangeEvent
import kotlinx.coroutines.flow.FlowCollector

class GroupMemberRoleChangeCollector(private val viewModel: GroupViewModel) :
    FlowCollector<GroupMemberRoleChangeEvent> {
    override suspend fun emit(event: GroupMemberRoleChangeEvent) {
        // Events from an earlier account or epoch are dropped before they can touch current state.
        if (!viewModel.accountManager.isCurrentAccountEpoch(event.owner.userId, event.owner.epoch)) {
            return
        }

        if (viewModel.activeGroupId == event.groupId) {
            if (event.userId == event.owner.userId) {
                // If the cached info belongs to another group, takeIf yields null and the info is
                // cleared until loadGroupInfo refills it.
                viewModel._groupInfo.value = viewModel._groupInfo.value
                    ?.takeIf { it.id == event.groupId }
                    ?.withMyRole(event.newRole)
            }
            viewModel.loadGroupInfo(event.groupId)
        }
        if (viewModel.membersGroupId == event.groupId) {
            viewModel._members.value =
                viewModel._members.value.map { member ->
                    if (member.id == event.userId) {
                        member.copy(role = event.newRole)
                    } else {
                        member
                    }
                }
            // The running member load is cancelled and its loading flag cleared before the new
            // load starts, while the patched list stays visible in the meantime.
            viewModel.loadMembersJob?.cancel()
            viewModel._membersLoading.value = false
            viewModel.loadMembers(event.groupId, keyword = viewModel.membersKeyword)
        }
    }
}

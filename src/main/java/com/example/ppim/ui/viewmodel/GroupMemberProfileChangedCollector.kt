/*
 * Reloads the member list from scratch when a group id signals changed member profiles, but only
 * if that group's info is the one currently held.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

private class GroupMemberProfileChangedCollector(private val viewModel: GroupViewModel) :
    FlowCollector<Int> {
    override suspend fun emit(groupId: Int) {
        // Refresh member list if currently viewing this group's info
        val current = viewModel._groupInfo.value
        if (current != null && current.id == groupId) {
            L.d("GROUP_VM: groupMemberProfileChangedEvent for $groupId, reloading members")
            // The cursor and list are reset before loadMembers, so no earlier page or paging
            // position survives the reload.
            viewModel.membersNextCursor = null
            viewModel._members.value = emptyList()
            viewModel.loadMembers(groupId, false)
        }
    }
}

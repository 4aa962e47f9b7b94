/*
 * Reloads group info when a settings-changed event names the group whose info is currently held;
 * events for other groups, or those arriving while no info is loaded, are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

private class GroupSettingsChangedCollector(private val viewModel: GroupViewModel) :
    FlowCollector<Int> {
    override suspend fun emit(groupId: Int) {
        // Refresh if currently viewing this group
        val current = viewModel._groupInfo.value
        if (current != null && current.id == groupId) {
            L.d("GROUP_VM: groupSettingsChangedEvent for $groupId, reloading")
            viewModel.loadGroupInfo(groupId)
        }
    }
}

/*
 * Clears all group and member state in the view model whenever the observed account epoch snapshot
 * changes, so data loaded under one account or epoch is not kept under another.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountEpochSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class GroupViewModelAccountEpochCollector(private val viewModel: GroupViewModel) :
    FlowCollector<AccountEpochSnapshot> {
    override suspend fun emit(value: AccountEpochSnapshot) {
        // Repeated emissions of an equal snapshot are skipped and leave the current state
        // untouched.
        if (value == viewModel.observedOwner) return
        viewModel.observedOwner = value
        // Running loads are cancelled first so that they stop before the state they would write is
        // cleared.
        viewModel.loadGroupInfoJob?.cancel()
        viewModel.loadMembersJob?.cancel()
        viewModel.groupInfoRevision++
        viewModel.membersRevision++
        viewModel.activeGroupId = null
        viewModel.membersGroupId = null
        viewModel._groupInfo.value = null
        viewModel._members.value = emptyList()
        viewModel._groupInfoLoading.value = false
        viewModel._membersLoading.value = false
        viewModel.membersNextCursor = null
    }
}

/*
 * Logs a group-creation request and collects the repository's createGroup flow through
 * CreateGroupCollector, suspending until that flow completes.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.util.L

private suspend fun createGroupWork(
    viewModel: GroupViewModel,
    name: String,
    description: String,
    memberIds: List<Int>?,
    onSuccess: (GroupDto, String?) -> Unit,
    onError: (String) -> Unit
) {
    // A null memberIds is logged as a count of 0.
    L.d("GROUP_VM: Creating group, memberCount=${memberIds?.size ?: 0}")
    viewModel.groupRepository.createGroup(name, description, memberIds)
        .collect(CreateGroupCollector(onError, onSuccess))
}

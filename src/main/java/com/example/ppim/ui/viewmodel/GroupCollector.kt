/*
 * Fans each group emission out to three view model states, and a null group clears the entity and
 * the member count.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.GroupEntity
import kotlinx.coroutines.flow.FlowCollector

/** Pushes group updates into group entity, member count and allowShowReadStatus. */
internal class GroupCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<GroupEntity?> {
    override suspend fun emit(value: GroupEntity?) {
        viewModel._groupEntity.value = value
        viewModel._memberCount.value = value?.memberCount
        // Only a value of 1 turns read status on, so null or any other number gives false.
        viewModel._allowShowReadStatus.value = value?.allowShowReadStatus == 1
    }
}

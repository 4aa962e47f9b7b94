/*
 * Disbands a group by logging the id and collecting the repository's disbandGroup flow with a
 * DisbandGroupCollector, which routes each result to onSuccess or onError; invoke suspends until
 * that flow completes.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

internal class DisbandGroupTask(private val groupId: Int, private val viewModel: GroupViewModel, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) {

    suspend operator fun invoke() {
        L.d("GROUP_VM: Disbanding group $groupId")
        viewModel.groupRepository.disbandGroup(groupId).collect(DisbandGroupCollector(groupId, this.onSuccess, this.onError))
    }
}

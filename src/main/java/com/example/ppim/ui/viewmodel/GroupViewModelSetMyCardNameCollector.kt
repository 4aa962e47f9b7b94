/*
 * Reacts to each Resource from a card name change. Unlike the mute and role collectors, it does
 * not patch local state on success. Instead it reloads group info and members from the view model
 * and then calls onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class GroupViewModelSetMyCardNameCollector(
    private val viewModel: GroupViewModel,
    private val groupId: Int,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                // Both reload calls are made before onSuccess runs.
                viewModel.loadGroupInfo(groupId)
                viewModel.loadMembers(groupId, false)
                L.d("GROUP_VM: Card name set for group $groupId")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Set card name failed: ${value.message}")
                // The !! requires Error.message to be non-null, since !! throws on null.
                onError(value.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}

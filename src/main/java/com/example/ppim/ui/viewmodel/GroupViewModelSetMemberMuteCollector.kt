/*
 * Reacts to each Resource from a mute request. Success updates the cached member list and calls
 * onSuccess, error calls onError, and loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class GroupViewModelSetMemberMuteCollector(
    private val viewModel: GroupViewModel,
    private val userId: Int,
    private val mute: Boolean,
    private val groupId: Int,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                // This rebuilds the list and changes only the entry whose id equals userId. For
                // example, with ids 1, 2 and 3 and userId 2, only member 2 gets is_muted set to
                // mute. If no id matches, the new list equals the old one.
                viewModel._members.value = viewModel._members.value.map { m ->
                    if (m.id == userId) m.copy(is_muted = mute) else m
                }
                L.d("GROUP_VM: Member $userId mute=$mute set in group $groupId")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Set mute failed: ${value.message}")
                // The !! requires every Error to carry a non-null message, because a null message
                // throws here.
                onError(value.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}

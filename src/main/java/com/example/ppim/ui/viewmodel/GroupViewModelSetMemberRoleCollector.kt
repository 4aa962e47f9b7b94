/*
 * Reacts to each Resource from a role change. Success rewrites the matching member's role locally
 * and calls onSuccess, error calls onError, and loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class GroupViewModelSetMemberRoleCollector(
    private val viewModel: GroupViewModel,
    private val userId: Int,
    private val role: Int,
    private val groupId: Int,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                // Replaces the list with a copy where only the member whose id is userId has its
                // role set to role. For example, for userId 5 and role 2, only member 5 changes.
                // If no member matches, the content stays the same.
                viewModel._members.value = viewModel._members.value.map { m ->
                    if (m.id == userId) m.copy(role = role) else m
                }
                L.d("GROUP_VM: Member $userId role=$role set in group $groupId")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Set role failed: ${value.message}")
                // This requires Error.message to be non-null, since !! throws on null.
                onError(value.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}

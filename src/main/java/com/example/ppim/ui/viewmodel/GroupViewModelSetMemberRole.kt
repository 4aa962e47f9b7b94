/*
 * Asks the repository to give one group member a new role. The flow is collected with a
 * GroupViewModelSetMemberRoleCollector, which applies the role to the cached member list on
 * success and forwards the outcome to the callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

internal class GroupViewModelSetMemberRole(
    private val role: Int,
    private val userId: Int,
    private val groupId: Int,
    private val viewModel: GroupViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
) {
    suspend operator fun invoke() {
        L.d("GROUP_VM: Setting role=$role for member $userId in group $groupId")
        viewModel.groupRepository.setMemberRole(groupId, userId, role).collect(
            GroupViewModelSetMemberRoleCollector(
                viewModel = viewModel,
                userId = userId,
                role = role,
                groupId = groupId,
                onSuccess = onSuccess,
                onError = onError,
            )
        )
    }
}

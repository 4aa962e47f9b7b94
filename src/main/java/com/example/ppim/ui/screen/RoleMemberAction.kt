/*
 * Packs one member and group into a callback that sets the member's role through GroupViewModel,
 * sending 1 when makeAdmin is true and 0 when it is false, with the role toast objects reporting
 * the outcome.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class RoleMemberAction(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val member: GroupMemberDto
) : (Boolean) -> Unit {
    override fun invoke(makeAdmin: Boolean) {
        viewModel.setMemberRole(
            groupId.toInt(),
            member.id,
            if (makeAdmin) 1 else 0,
            RoleMemberSuccessToast,
            RoleMemberErrorToast
        )
    }
}

/*
 * Packs one member and group into a callback that passes the requested mute flag unchanged to
 * GroupViewModel.setMemberMute, with the mute toast objects reporting success or failure.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class MuteMemberAction(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val member: GroupMemberDto
) : (Boolean) -> Unit {
    override fun invoke(muted: Boolean) {
        viewModel.setMemberMute(
            groupId.toInt(),
            member.id,
            muted,
            MuteMemberSuccessToast,
            MuteMemberErrorToast
        )
    }
}

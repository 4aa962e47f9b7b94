/*
 * Packs one member and group into a no-argument callback that asks GroupViewModel to kick that
 * member, with the kick toast objects reporting success or failure.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class KickMemberAction(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val member: GroupMemberDto
) : () -> Unit {
    override fun invoke() {
        // groupId is parsed with toInt, which throws NumberFormatException unless it is a decimal
        // integer string.
        viewModel.kickMember(
            groupId.toInt(),
            member.id,
            KickMemberSuccessToast,
            KickMemberErrorToast
        )
    }
}

/*
 * Records which member was picked for ownership transfer and opens the confirmation by writing two
 * shared Compose states.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.data.remote.dto.GroupMemberDto

private class ShowTransferConfirmAction(
    private val member: GroupMemberDto,
    private val transferTarget: MutableState<GroupMemberDto?>,
    private val showTransferConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The target is stored before the flag is raised, so anything that sees the flag true
        // already finds this member in place.
        transferTarget.value = member
        showTransferConfirm.value = true
    }
}

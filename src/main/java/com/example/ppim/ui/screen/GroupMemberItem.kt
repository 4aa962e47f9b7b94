/*
 * Renders one row of a lazy group-member list: invoke takes the member at the given index in items
 * and builds a MemberListItem whose mute, kick and role actions act on groupId through the view
 * model. Transfer of ownership doesn't act directly: it stores the member in transferTarget and
 * sets showTransferConfirm, state shared with whoever created this object.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class GroupMemberItem(
    private val items: List<GroupMemberDto>,
    private val myRole: Int,
    private val viewModel: GroupViewModel,
    private val onMemberClick: (GroupMemberDto) -> Unit,
    private val groupId: String,
    private val transferTarget: MutableState<GroupMemberDto?>,
    private val showTransferConfirm: MutableState<Boolean>,
    private val members: State<List<GroupMemberDto>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must fall within items, or the lookup throws.
        val member: GroupMemberDto = items[index]
        MemberListItem(
            dto = member,
            myRole = myRole,
            configManager = viewModel.configManager,
            onClick = { onMemberClick(member) },
            onMute = MuteMemberAction(viewModel, groupId, member),
            onKick = KickMemberAction(viewModel, groupId, member),
            onSetAdmin = RoleMemberAction(viewModel, groupId, member),
            onTransferOwner = {
                transferTarget.value = member
                showTransferConfirm.value = true
            }
        )
        // Divider between rows, none after the last member
        if (index < members.value.lastIndex) {
            // With three members, lastIndex is 2, so rows 0 and 1 draw a divider and row 2 does
            // not; the bound comes from the members state, not from items.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal),
                thickness = Dimensions.borderThin,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}

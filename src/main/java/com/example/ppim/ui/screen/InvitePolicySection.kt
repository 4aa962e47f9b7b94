/*
 * Renders the two invitation rows of the group settings screen, each showing the current rule read
 * from groupInfo as a subtitle. Tapping a row does nothing but set the matching MutableState flag
 * to true, so whoever owns that flag must show the dialog and save the choice. While groupInfo
 * holds null, both rows fall back to their default texts.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ppim.ui.theme.Dimensions

/**
 * 邀请管理区域：群邀请权限、入群审核
 */
@Composable
internal fun ColumnScope.InvitePolicySection(
    canEdit: Boolean,
    groupInfo: androidx.compose.runtime.State<com.example.ppim.data.remote.dto.GroupDto?>,
    showInvitePermDialog: androidx.compose.runtime.MutableState<Boolean>,
    showJoinApprovalDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    PolicyClickItem(
        icon = Icons.Outlined.PersonAdd,
        title = "群邀请权限",
        subtitle = when (groupInfo.value?.invite_permission) {
            // Code 1 means admins and owner and 2 means owner only; any other number, or null
            // before the group loads, shows the all-members text.
            1 -> "仅管理员和群主"
            2 -> "仅群主"
            else -> "所有群成员"
        },
        canEdit = canEdit,
        onClick = { showInvitePermDialog.value = true }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = Dimensions.spaceM),
        color = MaterialTheme.colorScheme.outlineVariant
    )

    // Only join_approval equal to 1 counts as needing review; 0, any other number or null shows
    // the no-review text.
    PolicyClickItem(
        icon = Icons.Outlined.GroupAdd,
        title = "入群审核",
        subtitle = if (groupInfo.value?.join_approval == 1) "需管理员或群主审核" else "无需审核",
        canEdit = canEdit,
        onClick = { showJoinApprovalDialog.value = true }
    )
}

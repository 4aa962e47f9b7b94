/*
 * Renders two switch rows that control whether members may view each other's profiles and change
 * their own group card name. Both switches read their checked value from groupInfo and show as on
 * while it is null. Each toggle goes through updateSetting with the view model, the group id and a
 * key string spelled like the GroupDto field it reads.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 成员资料区域：资料查看开关、名片修改开关
 */
@Composable
internal fun ColumnScope.ProfilePolicySection(
    canEdit: Boolean,
    viewModel: GroupViewModel,
    groupId: String,
    groupInfo: androidx.compose.runtime.State<com.example.ppim.data.remote.dto.GroupDto?>
) {
    // If updateSetting fails and groupInfo keeps its old value, the switch still shows the old
    // value, since checked comes only from groupInfo.
    PolicySwitchItem(
        icon = Icons.Outlined.Visibility,
        title = "允许查看成员资料",
        description = "关闭后，成员无法在群内查看其他成员的资料",
        checked = groupInfo.value?.allow_profile_view ?: true,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "allow_profile_view", it) }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = Dimensions.spaceM),
        color = MaterialTheme.colorScheme.outlineVariant
    )

    // The key allow_nickname_edit must stay in step with the field read for checked, otherwise the
    // switch would display one setting while changing another.
    PolicySwitchItem(
        icon = Icons.Outlined.Badge,
        title = "允许修改群名片",
        description = "关闭后，成员无法修改自己的群名片",
        checked = groupInfo.value?.allow_nickname_edit ?: true,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "allow_nickname_edit", it) }
    )
}

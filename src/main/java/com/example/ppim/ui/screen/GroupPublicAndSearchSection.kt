/*
 * Shows the group's "public group" and "allow search" switches from the current GroupDto held in
 * groupInfo, so every recomposition reads the latest value. Each switch's checked state comes only
 * from groupInfo. A toggle passes the new boolean to updateSetting together with viewModel,
 * groupId and the field key. The search switch is gated on the public switch's value.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

// ─── 公开群组 + 搜索权益 ────────────────────────────────────────
@Composable
internal fun ColumnScope.GroupPublicAndSearchSection(
    canEdit: Boolean,
    viewModel: GroupViewModel,
    groupId: String,
    groupInfo: State<GroupDto?>
) {
    // While groupInfo is still null, this switch shows as off.
    PolicySwitchItem(
        icon = Icons.Outlined.Public,
        title = "公开群组",
        description = "开启后，群组将展示在公开群列表中",
        checked = groupInfo.value?.is_public ?: false,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "is_public", it) }
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = Dimensions.spaceM), color = MaterialTheme.colorScheme.outlineVariant)
    // While groupInfo is null, this switch shows as on but can't be edited, because the gate below
    // falls back to false for is_public.
    PolicySwitchItem(
        icon = Icons.Outlined.Search,
        title = "允许搜索",
        description = "开启后，他人可以通过群名称搜索到本群（需先开启公开群组）",
        checked = groupInfo.value?.allow_name_search ?: true,
        // 仅当公开群组也已开启时才可编辑
        canEdit = canEdit && (groupInfo.value?.is_public ?: false),
        onToggle = { updateSetting(viewModel, groupId, "allow_name_search", it) }
    )
}

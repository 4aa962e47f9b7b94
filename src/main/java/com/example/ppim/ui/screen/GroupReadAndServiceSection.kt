/*
 * Shows three group switches: read receipts, read details and service messages. Each takes its
 * checked value from the GroupDto in groupInfo and sends changes through updateSetting under its
 * own field key. The read-details switch depends on the read-receipt value in two ways: its
 * description text and whether it can be edited. A missing GroupDto makes every switch show as on.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

@Composable
internal fun ColumnScope.GroupReadAndServiceSection(
    canEdit: Boolean,
    viewModel: GroupViewModel,
    groupId: String,
    groupInfo: State<GroupDto?>
) {
    // Null falls back to true here, so the dependent read-details switch below stays editable
    // until the server explicitly reports false.
    PolicySwitchItem(
        icon = Icons.Outlined.DoneAll,
        title = "允许展示已读回执",
        description = "关闭后，群成员发送的消息不显示已读状态",
        checked = groupInfo.value?.allow_show_read_status ?: true,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "allow_show_read_status", it) }
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = Dimensions.spaceM), color = MaterialTheme.colorScheme.outlineVariant)
    // Only an explicit false locks this switch and swaps in the hint text. For example, with
    // allow_show_read_status = null, the description is the normal one and canEdit equals the
    // caller's canEdit. With false, the description is the hint and canEdit is false even for an
    // editor. The stored show_read_details value is left untouched either way.
    PolicySwitchItem(
        icon = Icons.Outlined.Visibility,
        title = "展示阅读详情",
        description = if (groupInfo.value?.allow_show_read_status == false)
            "需先开启「允许展示已读回执」"
        else
            "开启后，发送者可查看谁已读消息",
        checked = groupInfo.value?.show_read_details ?: true,
        // 依赖"允许展示已读回执"先开
        canEdit = canEdit && (groupInfo.value?.allow_show_read_status ?: true),
        onToggle = { updateSetting(viewModel, groupId, "show_read_details", it) }
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = Dimensions.spaceM), color = MaterialTheme.colorScheme.outlineVariant)
    // Unlike the two switches above, this one has no dependency and is editable whenever the
    // caller's canEdit is true.
    PolicySwitchItem(
        icon = Icons.Outlined.Notifications,
        title = "显示服务消息",
        description = "开启后，将显示成员加入/退出等系统消息",
        // null 时默认展示
        checked = groupInfo.value?.show_service_message ?: true,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "show_service_message", it) }
    )
}

/*
 * Renders three switch rows for the group's message rules: sending images, sending files and
 * letting new members read earlier messages. Each switch takes its checked value only from
 * groupInfo. Each toggle passes the new Boolean to updateSetting together with the view model, the
 * group id and a key string. The section keeps no state of its own, so a switch can only show a
 * new value once groupInfo itself changes.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 消息管理区域：图片、文件、历史消息可见性
 */
@Composable
internal fun ColumnScope.MessagePolicySection(
    canEdit: Boolean,
    viewModel: GroupViewModel,
    groupId: String,
    groupInfo: androidx.compose.runtime.State<com.example.ppim.data.remote.dto.GroupDto?>
) {
    // While groupInfo is null, the image and file switches show as on because of the true default.
    PolicySwitchItem(
        icon = Icons.Outlined.Image,
        title = "允许发送图片",
        description = "关闭后，群成员将无法发送图片",
        checked = groupInfo.value?.allow_images ?: true,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "allow_images", it) }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = Dimensions.spaceM),
        color = MaterialTheme.colorScheme.outlineVariant
    )

    // The key passed to updateSetting is spelled the same as the GroupDto field this switch reads,
    // so the key and field names should change together.
    PolicySwitchItem(
        icon = Icons.Outlined.AttachFile,
        title = "允许发送文件",
        description = "关闭后，群成员将无法发送文件",
        checked = groupInfo.value?.allow_files ?: true,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "allow_files", it) }
    )

    HorizontalDivider(
        modifier = Modifier.padding(horizontal = Dimensions.spaceM),
        color = MaterialTheme.colorScheme.outlineVariant
    )

    // Unlike the other two switches, this one defaults to off when groupInfo is null.
    PolicySwitchItem(
        icon = Icons.Outlined.History,
        title = "新成员可查看历史消息",
        description = "开启后，新加入的成员可以查看入群前的消息",
        checked = groupInfo.value?.allow_read_msg_history ?: false,
        canEdit = canEdit,
        onToggle = { updateSetting(viewModel, groupId, "allow_read_msg_history", it) }
    )
}

/*
 * Renders the admin part of the group settings column: a switch for muting every member and a row
 * that opens the group policy screen. The switch's checked state is read only from groupInfo, not
 * from the toggle, so it follows whatever state the view model exposes. Toggling sends the numeric
 * id and requested state to the view model and toasts the result. The scope parameter is not read.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class GroupManageSettingsItems(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val strAllMuted: String,
    private val strAllUnmuted: String,
    private val onNavigateToPolicy: (String) -> Unit,
    private val groupInfo: State<GroupDto?>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        SettingsSwitchItem(
            icon = Icons.AutoMirrored.Outlined.VolumeOff,
            title = "全体禁言",
            subtitle = "开启后，只有管理员可以发言",
            checked = this.groupInfo.value?.forbidden_speech ?: false,
            onCheckedChange =
                remember(this.viewModel, this.groupId, this.strAllMuted, this.strAllUnmuted) {
                    { isOpen: Boolean ->
                        this.viewModel.toggleForbiddenSpeech(
                            this.groupId.toInt(),
                            isOpen,
                            { successMessage: String? ->
                                // Without a server message, show the local label for the new state
                                PPToastManager.showSuccess(
                                    successMessage ?: if (isOpen) this.strAllMuted else this.strAllUnmuted,
                                )
                            },
                            { msg: String ->
                                PPToastManager.showError(msg)
                            },
                        )
                    }
                },
        )
        // The divider is inset by spaceM on both sides to separate the two rows.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = Dimensions.spaceM),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        SettingsItem(
            icon = Icons.Outlined.Policy,
            title = "群策略",
            subtitle = "消息权限、入群方式、隐私设置等",
            onClick =
                remember(this.onNavigateToPolicy, this.groupId) {
                    { this.onNavigateToPolicy(this.groupId) }
                },
        )
    }
}

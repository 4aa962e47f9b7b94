/*
 * Renders the name and description rows of the group settings column from groupInfo. Clicking a
 * row only sets the matching shared dialog flag to true; nothing here resets it.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.ppim.data.remote.dto.GroupDto

internal class GroupProfileSettingsItems(
    private val groupInfo: State<GroupDto?>,
    private val showEditNameDialog: MutableState<Boolean>,
    private val showEditDescDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // An unloaded group shows an empty name.
        SettingsItem(
            icon = Icons.Outlined.Edit,
            title = "群名称",
            subtitle = this.groupInfo.value?.name ?: "",
            onClick =
                remember {
                    {
                        this.showEditNameDialog.value = true
                    }
                },
        )
        SettingsItem(
            icon = Icons.Outlined.Description,
            title = "群简介",
            subtitle = this.groupInfo.value?.description ?: "暂无简介",
            onClick =
                remember {
                    {
                        this.showEditDescDialog.value = true
                    }
                },
        )
    }
}

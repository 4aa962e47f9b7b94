/*
 * Shows the group detail screen's overflow button and its dropdown menu. All state lives in
 * holders passed in by the caller. Tapping the button sets showMoreMenu to true, and dismissing
 * the menu sets it back to false. The menu items come from GroupDetailDropdownMenuContent, which
 * gets the same holders so it can close the menu, open the disband or leave dialogs, or set a
 * report target.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.components.ReportTarget

internal class GroupDetailTopBarActions(
    private val groupId: String,
    private val groupInfo: State<GroupDto?>,
    private val showMoreMenu: MutableState<Boolean>,
    private val showDisbandDialog: MutableState<Boolean>,
    private val showLeaveDialog: MutableState<Boolean>,
    private val reportTarget: MutableState<ReportTarget?>,
) {
    @Composable
    fun RowScope.Content() {
        // 群信息已加载且与当前群一致时才显示右上角菜单
        if (groupInfo.value?.id?.toString() != groupId) return
        // The Box gives the dropdown a parent to anchor to at the icon button's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { showMoreMenu.value = true }) {
                Icon(
                    androidx.compose.material.icons.Icons.Default.MoreVert,
                    contentDescription = "更多",
                )
            }
            DropdownMenu(
                expanded = showMoreMenu.value,
                onDismissRequest = { showMoreMenu.value = false },
            ) {
                // The object is invoked with this menu's ColumnScope as receiver.
                GroupDetailDropdownMenuContent(
                    groupId = groupId,
                    groupInfoState = groupInfo,
                    showMoreMenuState = showMoreMenu,
                    showDisbandDialogState = showDisbandDialog,
                    showLeaveDialogState = showLeaveDialog,
                    reportTargetState = reportTarget,
                ).invoke(this)
            }
        }
    }
}

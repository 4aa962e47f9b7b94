/*
 * Fills the group detail overflow menu with two items: a disband or leave entry chosen by role,
 * and a report entry. invoke reads groupInfoState.value during composition, so the first item
 * switches when the group data changes. Each onClick first clears showMoreMenuState to close the
 * menu, then sets one shared state holder. The caller observes that holder to open the matching
 * dialog or report flow.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.components.ReportTarget

internal class GroupDetailDropdownMenuContent(
    private val groupId: String,
    private val groupInfoState: State<GroupDto?>,
    private val showMoreMenuState: MutableState<Boolean>,
    private val showDisbandDialogState: MutableState<Boolean>,
    private val showLeaveDialogState: MutableState<Boolean>,
    private val reportTargetState: MutableState<ReportTarget?>,
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Role 2 gets the disband entry, everyone else the leave entry.
        if (groupInfoState.value?.my_role == 2) {
            // Only my_role == 2 gets the disband item. If groupInfo or my_role is null, the
            // equality fails and the leave item is shown, as it is for any other role value.
            DropdownMenuItem(
                text = { Text("解散群聊") },
                onClick = {
                    showMoreMenuState.value = false
                    showDisbandDialogState.value = true
                },
                leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            )
        } else {
            DropdownMenuItem(
                text = { Text("退出群聊") },
                onClick = {
                    showMoreMenuState.value = false
                    showLeaveDialogState.value = true
                },
                leadingIcon = { Icon(Icons.AutoMirrored.Outlined.ExitToApp, contentDescription = null) },
            )
        }

        // The report item is offered to every role.
        DropdownMenuItem(
            text = { Text("举报群聊") },
            onClick = {
                showMoreMenuState.value = false
                reportTargetState.value = ReportTarget.createOrNull(ReportTarget.GROUP, groupId)
            },
            leadingIcon = { Icon(Icons.Outlined.Report, contentDescription = null) },
        )
    }
}

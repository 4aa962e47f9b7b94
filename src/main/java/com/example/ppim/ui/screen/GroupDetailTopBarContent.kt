/*
 * Builds the group detail top bar with a fixed title and a back button, and passes the trailing
 * actions to GroupDetailTopBarActions. It keeps no state of its own, and the caller's holders go
 * through unchanged so the menu and dialog flags are shared with the rest of the screen.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.components.ReportTarget

internal class GroupDetailTopBarContent(
    private val onBack: () -> Unit,
    private val groupId: String,
    private val groupInfo: State<GroupDto?>,
    private val showMoreMenu: MutableState<Boolean>,
    private val showDisbandDialog: MutableState<Boolean>,
    private val showLeaveDialog: MutableState<Boolean>,
    private val reportTarget: MutableState<ReportTarget?>,
) {
    @Composable
    fun Content() {
        com.example.ppim.ui.components.PPTopBar(
            title = "群详情",
            showBack = true,
            onBack = onBack,
            actions = {
                with(
                    GroupDetailTopBarActions(
                        groupId = groupId,
                        groupInfo = groupInfo,
                        showMoreMenu = showMoreMenu,
                        showDisbandDialog = showDisbandDialog,
                        showLeaveDialog = showLeaveDialog,
                        reportTarget = reportTarget,
                    )
                ) {
                    // Because `with` supplies the actions object inside the bar's RowScope, this
                    // resolves to GroupDetailTopBarActions' RowScope.Content and does not call
                    // itself.
                    Content()
                }
            },
        )
    }
}

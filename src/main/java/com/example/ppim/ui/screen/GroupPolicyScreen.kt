/*
 * Shows a group's policy settings. It loads the group for groupId, derives canEdit from my_role,
 * and hands the shared states to GroupPolicyContent as the Scaffold body. Two boolean states open
 * choice dialogs for invite permission and join approval. Every change goes through updateSetting,
 * which sends a one-key map to updateGroupSettings and shows a toast. PolicySection, the row
 * helpers and the Content factories build the cards, and each factory wraps one section composable
 * as ColumnScope content.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/** 群策略页：owner and admins (my_role >= 1) edit, everyone else sees the switches disabled. */
@Composable
fun GroupPolicyScreen(
    groupId: String,
    onBack: () -> Unit = {},
    viewModel: GroupViewModel = hiltViewModel()
) {
    val groupInfo = viewModel.groupInfo.collectAsState()
    val groupInfoLoading = viewModel.groupInfoLoading.collectAsState()
    val showInvitePermDialog = remember { mutableStateOf(false) }
    val showJoinApprovalDialog = remember { mutableStateOf(false) }
    // While groupInfo is still null the role counts as 0, so editing stays off until the group
    // loads. Any my_role of 1 or more enables it.
    val canEdit = (groupInfo.value?.my_role ?: 0) >= 1

    // Keyed on groupId, so the group reloads only when the id changes. toInt() throws
    // NumberFormatException on a non-numeric id.
    LaunchedEffect(groupId) { viewModel.loadGroupInfo(groupId.toInt()) }

    Scaffold(
        topBar = { PPTopBar(title = "群策略", showBack = true, onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
        content = GroupPolicyContent(
            groupInfoLoading, groupInfo, canEdit, viewModel, groupId, showInvitePermDialog, showJoinApprovalDialog
        )
    )

    // The option index is the stored value: 0 all members, 1 admins and owner, 2 owner only. It
    // falls back to 0 before the group loads.
    if (showInvitePermDialog.value) {
        PolicyChoiceDialog(
            title = "群邀请权限",
            options = listOf("所有群成员", "仅管理员和群主", "仅群主"),
            selected = groupInfo.value?.invite_permission ?: 0,
            onSelect = { updateSetting(viewModel, groupId, "invite_permission", it) },
            state = showInvitePermDialog
        )
    }
    // Here 0 means no review and 1 means review by an admin or the owner.
    if (showJoinApprovalDialog.value) {
        PolicyChoiceDialog(
            title = "入群审核",
            options = listOf("无需审核", "需管理员或群主审核"),
            selected = groupInfo.value?.join_approval ?: 0,
            onSelect = { updateSetting(viewModel, groupId, "join_approval", it) },
            state = showJoinApprovalDialog
        )
    }
}

/** One option per row; the index of the tapped row is the value sent. */
@Composable
private fun PolicyChoiceDialog(
    title: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    state: MutableState<Boolean>
) {
    // Both dismissal and 取消 only close the dialog. No setting is sent.
    AlertDialog(
        onDismissRequest = { state.value = false },
        title = { Text(title) },
        text = {
            Column {
                // Tapping the current option only closes the dialog. For example, with selected 1,
                // tapping index 1 sends no request.
                options.forEachIndexed { index, label ->
                    TextButton(onClick = { state.value = false; if (index != selected) onSelect(index) }) {
                        // The ✓ prefix marks the value the group currently has.
                        Text(if (index == selected) "✓ $label" else label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { state.value = false }) { Text("取消") } }
    )
}

/** Sends one setting through updateGroupSettings; the view model reloads the group on success. */
internal fun updateSetting(viewModel: GroupViewModel, groupId: String, key: String, value: Any) {
    // value is Any, so the same helper can carry Int choices or Boolean switch states. A null
    // success message falls back to 设置已更新.
    viewModel.updateGroupSettings(
        groupId.toInt(),
        mapOf(key to value),
        onSuccess = { msg -> PPToastManager.showSuccess(msg ?: "设置已更新") },
        onError = { msg -> PPToastManager.showError(msg) }
    )
}

/**
 * The title sits above a rounded surface-colored card. Items run inside a Column in the card, so
 * they stack vertically.
 */
@Composable
internal fun PolicySection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleSmall
        )
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Dimensions.pagePaddingHorizontal),
            shape = RoundedCornerShape(Dimensions.cornerM),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.fillMaxWidth(), content = content)
        }
    }
}

@Composable
private fun PolicyRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit
) {
    // Disabled rows are drawn at half opacity. The row is clickable only when enabled and onClick
    // is non-null. Padding comes after clickable, so the touch area includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .padding(Dimensions.spaceM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(Dimensions.spaceM))
        // weight(1f) takes the remaining width, which keeps trailing at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

@Composable
internal fun PolicySwitchItem(
    icon: ImageVector,
    title: String,
    description: String,
    checked: Boolean,
    canEdit: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // With a null onClick the row itself never responds, so only the Switch handles taps. It is
    // disabled too when canEdit is false.
    PolicyRow(icon, title, description, canEdit, null) {
        Switch(checked = checked, onCheckedChange = onToggle, enabled = canEdit)
    }
}

@Composable
internal fun PolicyClickItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    canEdit: Boolean,
    onClick: () -> Unit
) {
    // Here the whole row is the tap target, with the chevron as its trailing content.
    PolicyRow(icon, title, subtitle, canEdit, onClick) {
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Each factory returns a ColumnScope lambda for PolicySection. groupInfo is passed as State, so
 * the section reads the current value whenever it recomposes.
 */
internal fun MessagePolicyContent(
    canEdit: Boolean, viewModel: GroupViewModel, groupId: String, groupInfo: State<GroupDto?>
): @Composable ColumnScope.() -> Unit = { MessagePolicySection(canEdit, viewModel, groupId, groupInfo) }

/**
 * Unlike the others, this one takes the two dialog flags and no view model or group id.
 */
internal fun JoinPolicyContent(
    canEdit: Boolean, groupInfo: State<GroupDto?>,
    showInvitePermDialog: MutableState<Boolean>, showJoinApprovalDialog: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = { InvitePolicySection(canEdit, groupInfo, showInvitePermDialog, showJoinApprovalDialog) }

internal fun MemberPolicyContent(
    canEdit: Boolean, viewModel: GroupViewModel, groupId: String, groupInfo: State<GroupDto?>
): @Composable ColumnScope.() -> Unit = { ProfilePolicySection(canEdit, viewModel, groupId, groupInfo) }

internal fun PrivacyPolicyContent(
    canEdit: Boolean, viewModel: GroupViewModel, groupId: String, groupInfo: State<GroupDto?>
): @Composable ColumnScope.() -> Unit = { GroupPublicAndSearchSection(canEdit, viewModel, groupId, groupInfo) }

internal fun DisplayPolicyContent(
    canEdit: Boolean, viewModel: GroupViewModel, groupId: String, groupInfo: State<GroupDto?>
): @Composable ColumnScope.() -> Unit = { GroupReadAndServiceSection(canEdit, viewModel, groupId, groupInfo) }

/*
 * Loads one group's details and member list through GroupViewModel whenever groupId changes, then
 * lays out a Scaffold whose top bar and body come from GroupDetailTopBarContent and
 * GroupDetailScreenContent. Those two get the screen's State and MutableState holders rather than
 * plain values, so they can read data and raise flags such as the leave, disband, card-name,
 * preview and report dialogs. The dialogs are composed after the Scaffold and react to those
 * shared flags; each ViewModel action reports back through onSuccess/onError callbacks that show
 * toasts, and leaving or disbanding also navigates back. The internal card composables further
 * down give each page section the same card styling and fill it either directly or through content
 * helpers invoked with the card's ColumnScope.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPImagePreview
import com.example.ppim.ui.components.PPInputDialog
import com.example.ppim.ui.components.ReportDialogHost
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel
import com.example.ppim.util.AvatarUtils

/**
 * 群详情页面
 *
 * Screen 只收集 State，调用 ViewModel 方法，不含网络调用
 */
@Composable
fun GroupDetailScreen(
    groupId: String,
    onNavigateBack: () -> Unit = {},
    onNavigateToChat: (convId: String, convType: Int, title: String) -> Unit = { _, _, _ -> },
    onNavigateToMembers: (groupId: String) -> Unit = {},
    onNavigateToProfile: (request: ProfileNavigationRequest) -> Unit = {},
    onNavigateToNotices: (groupId: String) -> Unit = {},
    onNavigateToGroupSettings: (groupId: String) -> Unit = {},
    onAddMembersClick: (groupId: String) -> Unit = {},
    viewModel: GroupViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // The State object is kept as well as the delegated value, so the same holder can be passed to
    // the top bar and the content while this function reads it through groupInfo.
    val groupInfoState = viewModel.groupInfo.collectAsState()
    val groupInfo by groupInfoState

    // stringResource can only be read during composition, so the fallback texts are resolved here
    // and captured by the success callbacks. Those callbacks run later, outside composition, and
    // use these texts only when the server message is null.
    val leaveSuccessMsg = stringResource(R.string.toast_left_group)
    val disbandSuccessMsg = stringResource(R.string.toast_group_disbanded)

    // ── 本地状态 ──
    val showLeaveDialogState = remember { mutableStateOf(false) }
    // The delegated var and the State object point at one MutableState, so a write through
    // showLeaveDialog here and a write through the holder in the top bar both recompose the same
    // dialog check.
    var showLeaveDialog by showLeaveDialogState
    val showDisbandDialogState = remember { mutableStateOf(false) }
    var showDisbandDialog by showDisbandDialogState
    // Held only as a MutableState because just the top bar reads or changes it.
    val showMoreMenu = remember { mutableStateOf(false) }

    /** 群名片编辑 Dialog */
    val showNicknameDialogState = remember { mutableStateOf(false) }
    // Set from the content section. It gates the PPInputDialog below, whose saving flag lives
    // inside that branch.
    var showNicknameDialog by showNicknameDialogState

    // Disables the start-chat button while a conversation is being opened.
    val isStartingChat = remember { mutableStateOf(false) }

    /** 图片预览 */
    val showImagePreviewState = remember { mutableStateOf(false) }
    // Set together with previewImageUrl from the content section when an avatar is tapped.
    var showImagePreview by showImagePreviewState
    // The preview is composed only while this is non-empty. Dismissing resets it together with
    // showImagePreview, so the next tap starts from a clean state.
    val previewImageUrlState = remember { mutableStateOf("") }
    var previewImageUrl by previewImageUrlState

    /** 举报 */
    val reportTargetState = remember { mutableStateOf<ReportTarget?>(null) }
    // A null value means no report dialog. The top bar assigns a target, and ReportDialogHost
    // clears it back to null on dismiss.
    var reportTarget by reportTargetState

    // ── 加载数据 ──
    LaunchedEffect(groupId) {
        // Clearing first keeps data from a previously shown group off screen while the new group
        // loads. Because the effect is keyed on groupId, a new id cancels the running block and
        // starts it again.
        viewModel.clearGroupDetail()
        // groupId must be a decimal integer string, for example "42" becomes 42; toInt throws
        // NumberFormatException for anything else.
        val gid = groupId.toInt()
        viewModel.loadGroupInfo(gid)
        viewModel.loadMembers(gid)
    }

    // ── 页面 Scaffold ──
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            GroupDetailTopBarContent(
                onBack = onNavigateBack,
                groupId = groupId,
                groupInfo = groupInfoState,
                showMoreMenu = showMoreMenu,
                showDisbandDialog = showDisbandDialogState,
                showLeaveDialog = showLeaveDialogState,
                reportTarget = reportTargetState
            ).Content()
        },
    ) { innerPadding ->
        GroupDetailScreenContent(
            groupInfoLoading = viewModel.groupInfoLoading.collectAsState(),
            groupInfo = groupInfoState,
            viewModel = viewModel,
            context = context,
            onMemberClick = onNavigateToProfile,
            groupId = groupId,
            onNavigateToMembers = onNavigateToMembers,
            onNavigateToInvite = onAddMembersClick,
            onNavigateToNotices = onNavigateToNotices,
            onNavigateToSettings = onNavigateToGroupSettings,
            onNavigateToChat = onNavigateToChat,
            avatarPreviewUrl = previewImageUrlState,
            showAvatarPreview = showImagePreviewState,
            members = viewModel.members.collectAsState(),
            membersLoading = viewModel.membersLoading.collectAsState(),
            showCardNameDialog = showNicknameDialogState,
            isStartingChat = isStartingChat
        ).invoke(innerPadding)
    }

    // ── 退出群聊确认 ──
    if (showLeaveDialog) {
        val leaveMsg = "确定要退出「${groupInfo?.name}」吗？退出后将不再接收该群消息。"
        // onConfirm hides the dialog before starting the request, so it is not shown again while
        // the call runs. On success the toast prefers the server's message, falls back to
        // leaveSuccessMsg, and then leaves the screen.
        PPConfirmDialog(
            title = "退出本群",
            message = leaveMsg,
            confirmText = "退出",
            isDestructive = true,
            onConfirm = {
                showLeaveDialog = false
                viewModel.leaveGroup(
                    groupId = groupId.toInt(),
                    onSuccess = { msg ->
                        PPToastManager.showSuccess(msg ?: leaveSuccessMsg)
                        onNavigateBack()
                    },
                    onError = { PPToastManager.showError(it) }
                )
            },
            onDismiss = { showLeaveDialog = false }
        )
    }

    // ── 解散群聊确认 ──
    if (showDisbandDialog) {
        val disbandMsg = "确定要解散「${groupInfo?.name}」吗？解散后所有成员将被移出群组，此操作不可撤销。"
        // Follows the same order as the leave dialog: hide first, then call disbandGroup, then
        // toast and navigate back on success. Errors only show a toast and the user stays on the
        // page.
        PPConfirmDialog(
            title = "解散本群",
            message = disbandMsg,
            confirmText = "解散",
            isDestructive = true,
            onConfirm = {
                showDisbandDialog = false
                viewModel.disbandGroup(
                    groupId = groupId.toInt(),
                    onSuccess = { msg ->
                        PPToastManager.showSuccess(msg ?: disbandSuccessMsg)
                        onNavigateBack()
                    },
                    onError = { PPToastManager.showError(it) }
                )
            },
            onDismiss = { showDisbandDialog = false }
        )
    }

    // ── 群名片编辑 Dialog ──
    if (showNicknameDialog) {
        // 提交中状态，期间对话框显示加载
        var isSavingNickname by remember { mutableStateOf(false) }
        // isSavingNickname is remembered inside the showNicknameDialog branch, so it leaves
        // composition when the dialog closes and starts at false each time the dialog opens.
        // Success closes the dialog. On error the dialog stays open with the typed text, and only
        // the loading state is cleared. Without a server message, a blank input such as "  "
        // produces the deleted toast, and any other input produces the updated toast.
        PPInputDialog(
            title = "我的群名片",
            initialValue = groupInfo?.my_card_name ?: "",
            placeholder = "请输入群名片",
            maxLength = 15,
            hint = "留空 = 删除群名片",
            isLoading = isSavingNickname,
            initialFocused = true,
            onDismiss = { showNicknameDialog = false },
            onConfirm = { newName ->
                isSavingNickname = true
                val gid = groupId.toInt()
                viewModel.setMyCardName(
                    groupId = gid,
                    cardName = newName,
                    onSuccess = { msg ->
                        isSavingNickname = false
                        PPToastManager.showSuccess(msg ?: if (newName.isBlank()) "群名片已删除" else "群名片已更新")
                        showNicknameDialog = false
                    },
                    onError = { msg ->
                        isSavingNickname = false
                        PPToastManager.showError(msg)
                    }
                )
            }
        )
    }

    // ── 图片预览 ──
    previewImageUrl.takeIf { it.isNotEmpty() }?.let { url ->
        PPImagePreview(
            imageUrl = url,
            visible = showImagePreview,
            onDismiss = { showImagePreview = false; previewImageUrl = "" }
        )
    }

    // ── 举报 Dialog ──
    ReportDialogHost(
        target = reportTarget,
        onDismiss = { reportTarget = null }
    )
}

/**
 * 群信息卡片：头像地址按存储 key 生成并缓存
 */
@Composable
internal fun GroupInfoCard(
    group: GroupDto,
    configManager: ConfigManager,
    onCopyNumber: (String) -> Unit,
    onAvatarClick: (String) -> Unit
) {
    // Keyed only on avatar_storage_key, so the URL is rebuilt when the key changes and not on
    // every recomposition. A change in configManager alone does not rebuild it.
    val avatarUrl = remember(group.avatar_storage_key) {
        AvatarUtils.buildStorageUrl(configManager, group.avatar_storage_key)
    }
    // Uses the same width, padding, corner and surface colour as the member and function cards, so
    // the sections line up.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal),
        shape = RoundedCornerShape(Dimensions.cornerM),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // The Card's ColumnScope is passed as the receiver, so the helper's children stack inside
        // the card's column.
        GroupInfoCardContent(group, avatarUrl, onAvatarClick, configManager, onCopyNumber).invoke(this)
    }
}

/**
 * Shows an icon and a text in one row, both in the same tint. The icon has no content description
 * because the text next to it carries the meaning.
 */
@Composable
fun InfoChip(
    icon: ImageVector,
    text: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tint
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = tint
        )
    }
}

/**
 * 成员预览卡片
 */
@Composable
internal fun MemberPreviewSection(
    members: List<GroupMemberDto>,
    memberCount: Int,
    isLoading: Boolean = false,
    configManager: ConfigManager,
    onMemberClick: (GroupMemberDto) -> Unit,
    onViewAllClick: () -> Unit,
    onAddMemberClick: () -> Unit,
    canAddMember: Boolean = true
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal),
        shape = RoundedCornerShape(Dimensions.cornerM),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(Dimensions.spaceM)) {
            // The whole header row is the tap target for the full list. memberCount comes in
            // separately from members, so the header can show the total while the row below shows
            // only the members it was given.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onViewAllClick() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "群成员",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "查看全部成员 $memberCount 人",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(Dimensions.spaceS))
            // While loading, the spinner replaces the entire row, the add button included.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each member is drawn as a generic person icon. Its accessibility label falls
                    // back from card_name to nickname to username; for example, card_name null
                    // with nickname "Amy" gives "Amy". The row does not scroll, so every member
                    // passed in is laid out on one line.
                    members.forEach { member ->
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = member.card_name ?: member.nickname ?: member.username,
                            modifier = Modifier
                                .size(40.dp)
                                .clickable { onMemberClick(member) }
                        )
                    }
                    // The invite icon appears only when canAddMember is true, which is the
                    // default, and it sits after the member icons.
                    if (canAddMember) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "邀请成员",
                            modifier = Modifier
                                .size(40.dp)
                                .clickable { onAddMemberClick() }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 功能入口卡片（群名片、公告、设置）
 */
@Composable
internal fun FunctionEntriesSection(
    group: GroupDto,
    onNicknameEdit: () -> Unit,
    isNicknameEditable: Boolean,
    onNotices: () -> Unit,
    onSettings: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal),
        shape = RoundedCornerShape(Dimensions.cornerM),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // The card's ColumnScope is passed on so the entry rows stack vertically inside the card.
        FunctionEntriesSectionColumn(isNicknameEditable, group, onNicknameEdit, onNotices, onSettings).invoke(this)
    }
}

/**
 * 单个功能入口；禁用时半透明且不可点击
 */
@Composable
internal fun FunctionEntryItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // A disabled entry is drawn at half opacity, and clickable(enabled = false) ignores taps.
    // clickable comes before padding, so the padded area also responds to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(enabled = enabled) { onClick() }
            .padding(Dimensions.spaceM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(Dimensions.spaceM))
        // weight(1f) lets the title and subtitle take the free width, which pushes the chevron to
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * 底部操作按钮：发起聊天，发起中显示加载并禁用
 */
@Composable
internal fun ActionButtonsSection(
    isStartingChat: Boolean = false,
    onStartChat: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal),
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
    ) {
        // The button is disabled while isStartingChat is true, so repeated taps do not open a
        // second conversation while one is being opened.
        Button(
            onClick = onStartChat,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isStartingChat,
            shape = RoundedCornerShape(Dimensions.cornerM),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            // Only the leading icon turns into a spinner; the spacer and the label stay, so the
            // button keeps roughly the same layout.
            if (isStartingChat) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Chat,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }
            Spacer(modifier = Modifier.width(Dimensions.spaceS))
            Text("发起聊天")
        }
    }
}

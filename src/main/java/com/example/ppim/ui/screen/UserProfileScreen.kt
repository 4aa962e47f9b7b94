/*
 * Shows another user's profile, or the user's own. It collects ProfileUiState, reads the profile
 * only when the state is Content, and keeps each dialog flag in a remembered MutableState. It
 * hands those flags to UserProfileColumnContent, which it invokes inside a scrolling Column. The
 * dialogs for blocking, deleting, adding a friend, reporting and previewing the avatar are
 * composed after the Scaffold and read the same flags, so when the content sets a flag, the
 * matching dialog opens. The helpers below draw the online tag, an editable info row, the posts
 * row and the chat button label.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.example.ppim.data.remote.dto.DynamicPostBriefDto
import com.example.ppim.domain.profile.ProfileUiState
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPImagePreview
import com.example.ppim.ui.components.PPInputDialog
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.components.ReportDialogHost
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.theme.OfflineGray
import com.example.ppim.ui.theme.OnlineGreen
import com.example.ppim.ui.viewmodel.UserProfileViewModel
import com.example.ppim.util.ImageUtils
import com.example.ppim.util.TimeUtils

/**
 * 用户资料页：状态与对话框放在这里，主体交给 UserProfileColumnContent。
 * onChatClick 收到 (会话 id, 会话类型, 标题)。
 */
@Composable
fun UserProfileScreen(
    onBackClick: () -> Unit,
    onChatClick: (String, Int, String) -> Unit,
    onEditClick: () -> Unit,
    onUserPostsClick: (String) -> Unit,
    viewModel: UserProfileViewModel = hiltViewModel()
) {
    // Kept as a State object, not a delegate, because it is passed whole to the column content.
    val uiState = viewModel.uiState.collectAsState()
    // Any state other than Content leaves profile null. Then the relationship checks are false,
    // capabilities is null and the dialog name is empty.
    val content = uiState.value as? ProfileUiState.Content
    val profile = content?.profile
    // The dialog actions below turn this string back into a number with toInt().
    val userId = viewModel.targetUserId.toString()
    // These flags are shared: the column content sets them to true, and the dialogs below set them
    // back to false.
    val showBlockDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showRequestDialog = remember { mutableStateOf(false) }
    val avatarPreviewUrl = remember { mutableStateOf<String?>(null) }
    val showAvatarPreview = remember { mutableStateOf(false) }
    val reportTarget = remember { mutableStateOf<ReportTarget?>(null) }
    // Built on each recomposition and invoked below with the Column's scope as receiver. Friend
    // fields show only when the relationship is FRIEND, and isMe holds only for SELF. The menu,
    // remark-editing and chat-starting flags are remembered here but read only by the content.
    val columnContent = UserProfileColumnContent(
        profile = profile, uiState = uiState, viewModel = viewModel, capabilities = content?.capabilities,
        canShowFriendFields = profile?.relationship == RelationshipState.FRIEND,
        isMe = profile?.relationship == RelationshipState.SELF,
        onNavigateToUserDynamicPosts = onUserPostsClick, userId = userId, onEditProfile = onEditClick,
        onStartChat = onChatClick, showMoreMenu = remember { mutableStateOf(false) },
        showBlockDialog = showBlockDialog, showDeleteDialog = showDeleteDialog,
        reportTarget = reportTarget,
        avatarPreviewUrl = avatarPreviewUrl, showAvatarPreview = showAvatarPreview,
        observedOnline = viewModel.observedFriendOnline.collectAsState(),
        isEditingRemark = remember { mutableStateOf(false) }, editingRemark = remember { mutableStateOf("") },
        dynamicPostEnabled = viewModel.dynamicPostEnabled.collectAsState(),
        isStartingChat = remember { mutableStateOf(false) }, showRequestDialog = showRequestDialog,
    )
    // The top bar has an empty title and only shows the back action.
    Scaffold(topBar = { PPTopBar(title = "", showBack = true, onBack = onBackClick) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            columnContent(this)
        }
    }
    val name = profile?.displayName.orEmpty()
    if (showBlockDialog.value) {
        // The dialog closes before the request starts. On success, the server's message is
        // toasted, or "已拉黑" if there is none, and the screen goes back. Failure only shows a
        // toast.
        PPConfirmDialog(
            title = "拉黑", message = "确定拉黑 $name 吗？", confirmText = "拉黑", isDestructive = true,
            onConfirm = {
                showBlockDialog.value = false
                viewModel.blockFriend(userId.toInt(), onSuccess = { PPToastManager.showSuccess(it ?: "已拉黑"); onBackClick() },
                    onError = { PPToastManager.showError(it) })
            },
            onDismiss = { showBlockDialog.value = false }
        )
    }
    if (showDeleteDialog.value) {
        // Follows the same pattern as blocking: the dialog closes first, and the screen leaves
        // only on success.
        PPConfirmDialog(
            title = "删除好友", message = "确定要删除好友 $name 吗？删除后将无法恢复。", confirmText = "删除", isDestructive = true,
            onConfirm = {
                showDeleteDialog.value = false
                viewModel.deleteFriend(userId.toInt(), onSuccess = { PPToastManager.showSuccess(it ?: "好友已删除"); onBackClick() },
                    onError = { PPToastManager.showError(it) })
            },
            onDismiss = { showDeleteDialog.value = false }
        )
    }
    if (showRequestDialog.value) {
        // Messages are capped at 50 characters. Unlike block and delete, a sent request keeps the
        // user on this screen.
        PPInputDialog(
            title = "添加好友", placeholder = "验证消息", maxLength = 50,
            onDismiss = { showRequestDialog.value = false },
            onConfirm = { message ->
                showRequestDialog.value = false
                viewModel.sendFriendRequest(userId.toInt(), message, onSuccess = { PPToastManager.showSuccess(it ?: "申请已发送") },
                    onError = { PPToastManager.showError(it) })
            }
        )
    }
    // A null target means no report dialog. Dismissing sets the target back to null.
    ReportDialogHost(target = reportTarget.value, onDismiss = { reportTarget.value = null })
    // The preview is composed only after a URL has been set. Closing it clears just
    // showAvatarPreview, so the URL stays and the preview remains composed with visible false.
    avatarPreviewUrl.value?.let { url ->
        PPImagePreview(imageUrl = url, storageKey = profile?.avatarStorageKey, visible = showAvatarPreview.value,
            onDismiss = { showAvatarPreview.value = false })
    }
}

/** 在线状态小标签：圆点加文字。 */
@Composable
internal fun OnlineIndicator(isOnline: Boolean) {
    Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // An 8dp dot, green when online and grey when offline, next to the matching label.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (isOnline) OnlineGreen else OfflineGray))
        Spacer(Modifier.width(6.dp))
        Text(if (isOnline) "在线" else "离线", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 资料一行：标签与值；isEditable 时值换成输入框与保存。 */
@Composable
internal fun ProfileInfoRow(
    label: String,
    value: String,
    isEmpty: Boolean = false,
    isEditable: Boolean = false,
    editValue: String = "",
    onValueChange: (String) -> Unit = {},
    onStartEdit: () -> Unit = {},
    onSaveEdit: () -> Unit = {},
    canEdit: Boolean = false
) {
    // The row starts editing only when editing is allowed and not already in progress, so a tap
    // while the text field is showing does not call onStartEdit again.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = canEdit && !isEditable, onClick = onStartEdit).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.width(80.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // In edit mode, the field shows editValue, not value. Saving is left to onSaveEdit.
        if (isEditable) {
            OutlinedTextField(editValue, onValueChange, modifier = Modifier.weight(1f), singleLine = true)
            TextButton(onClick = onSaveEdit) { Text("保存") }
        } else {
            // isEmpty only dims the text colour. The caller supplies any placeholder wording as
            // value.
            Text(
                value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
                color = if (isEmpty) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/** 最后在线时间的短文案；无法解析时原样显示。 */
internal fun formatLastSeenShort(lastSeen: String): String = TimeUtils.formatLastSeen(lastSeen, lastSeen)

/** 有权查看、动态功能开启且至少有一条动态时才显示动态行。 */
internal fun shouldShowUserDynamicPostsSection(canViewDynamics: Boolean, postsCount: Int, dynamicPostEnabled: Boolean): Boolean =
    canViewDynamics && dynamicPostEnabled && postsCount > 0

/** 动态行：标签加最近几条动态的缩略图（无图时显示文字），点击进入该用户的动态。 */
@Composable
internal fun ProfileDynamicPostsRow(posts: List<DynamicPostBriefDto>, fileDomain: String?, onClick: () -> Unit) {
    // The whole row, label and thumbnails, is one tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("动态", modifier = Modifier.width(72.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Shows at most four posts. For example, seven posts show the first four in list order.
        posts.take(4).forEach { post ->
            val url = ImageUtils.buildFileUrl(fileDomain, post.thumb_storage_key)
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                // With no thumbnail URL, the cell shows the title, or the content when the title
                // is blank, cut to two lines.
                if (url != null) AsyncImage(model = url, contentDescription = post.title, modifier = Modifier.fillMaxSize())
                else Text(post.title.ifBlank { post.content }, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** 发消息按钮内容：创建会话时转圈。 */
@Composable
internal fun StartChatButtonContent(isStartingChat: MutableState<Boolean>) {
    // The spinner is white and 18dp, sized to sit inside the button while the chat is being
    // created.
    if (isStartingChat.value) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    else Text("发消息")
}

/*
 * Renders the body of a user profile card as a composable function object, where invoke picks a
 * loading spinner, the profile details or an error message from the current ProfileUiState and the
 * nullable profile. Within the details, ProfileCapabilities flags choose the header, the remark
 * row, the dynamic posts section and the single bottom button. The MutableState holders are passed
 * in and only written here: menu, dialog, preview, remark-editing and chat-starting flags change,
 * but the block, delete, report and friend-request dialogs are not drawn by this class. Calls that
 * reach the network go through the view model, and their callbacks reset those flags or show a
 * toast.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ppim.domain.profile.ProfileCapabilities
import com.example.ppim.domain.profile.ProfileUiState
import com.example.ppim.domain.profile.ProfileViewData
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.viewmodel.UserProfileViewModel
import com.example.ppim.util.AvatarUtils

/**
 * 用户资料卡片内的 Column 内容：加载中、资料详情或错误提示。
 * 保持对原有状态变量的引用语义（state 变化自动触发重组）。
 */
internal class UserProfileColumnContent(
    private val profile: ProfileViewData?,
    private val uiState: State<ProfileUiState>,
    private val viewModel: UserProfileViewModel,
    private val capabilities: ProfileCapabilities?,
    private val canShowFriendFields: Boolean,
    private val isMe: Boolean,
    private val onNavigateToUserDynamicPosts: (String) -> Unit,
    private val userId: String,
    private val onEditProfile: () -> Unit,
    private val onStartChat: (String, Int, String) -> Unit,
    private val showMoreMenu: MutableState<Boolean>,
    private val showBlockDialog: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val reportTarget: MutableState<ReportTarget?>,
    private val avatarPreviewUrl: MutableState<String?>,
    private val showAvatarPreview: MutableState<Boolean>,
    private val observedOnline: State<Boolean?>,
    private val isEditingRemark: MutableState<Boolean>,
    private val editingRemark: MutableState<String>,
    private val dynamicPostEnabled: State<Boolean>,
    private val isStartingChat: MutableState<Boolean>,
    private val showRequestDialog: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading uiState.value once into a local val subscribes this composable to the state. It
        // also lets the else branch smart-cast state to read each subtype's message.
        val state = uiState.value
        // Branch order decides precedence. Initializing always shows the spinner, even when a
        // profile is already present. Any other state with a non-null profile shows the details,
        // even an Error state. Only when profile is null does the error branch run.
        when {
            state is ProfileUiState.Initializing -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            profile != null -> {
                // The URL is remembered with the storage key, so buildStorageUrl runs again only
                // when avatarStorageKey changes, not on every recomposition.
                val avatarUrl = remember(profile.avatarStorageKey) {
                    AvatarUtils.buildStorageUrl(viewModel.configManager, profile.avatarStorageKey)
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Top Bar
                    if (capabilities?.canEditSelf == true) {
                        // Own-profile header has a title only, with no menu. When neither
                        // canEditSelf nor canBlock is true, no header row is drawn at all.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("我的资料", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }
                    } else if (capabilities?.canBlock == true) {
                        // Friend header: the title and the overflow button are pushed to opposite
                        // ends by SpaceBetween.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("好友资料", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            // The Box anchors the DropdownMenu to the IconButton, so the menu
                            // opens at the button. Visibility is driven entirely by showMoreMenu.
                            Box {
                                IconButton(onClick = { showMoreMenu.value = true }, modifier = Modifier.size(36.dp)) {
                                    Icon(Icons.Default.MoreVert, contentDescription = "更多", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                DropdownMenu(
                                    expanded = showMoreMenu.value,
                                    onDismissRequest = { showMoreMenu.value = false }
                                ) {
                                    // Each menu item first closes the menu and then hands off.
                                    // Report stores a target built from ReportTarget.USER and
                                    // userId rather than submitting anything.
                                    DropdownMenuItem(
                                        text = { Text("举报", color = MaterialTheme.colorScheme.onSurface) },
                                        onClick = { showMoreMenu.value = false; reportTarget.value = ReportTarget.createOrNull(ReportTarget.USER, userId) }
                                    )
                                    // Block and delete only raise confirmation flags here; neither
                                    // action is carried out in this composable.
                                    DropdownMenuItem(
                                        text = { Text("拉黑", color = MaterialTheme.colorScheme.onSurface) },
                                        onClick = { showMoreMenu.value = false; showBlockDialog.value = true }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("删除好友", color = MaterialTheme.colorScheme.onSurface) },
                                        onClick = { showMoreMenu.value = false; showDeleteDialog.value = true }
                                    )
                                }
                            }
                        }
                    }

                    // Avatar + basic info
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (canShowFriendFields || isMe) 0.dp else 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // onClick is null when there is no avatar URL, so there is nothing to
                        // preview. The click stores the URL before raising showAvatarPreview, so
                        // the URL is already set when the flag turns true.
                        PPAvatar(
                            name = profile.displayName ?: "",
                            size = 88.dp,
                            onClick = if (avatarUrl != null) {
                                { avatarPreviewUrl.value = avatarUrl; showAvatarPreview.value = true }
                            } else null,
                            fileKey = profile.avatarStorageKey,
                            configManager = viewModel.configManager
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The online badge appears when either the live observed value or the
                        // profile's own online field is known. It is hidden only when both are
                        // null.
                        val showOnline = observedOnline.value != null || profile.online != null
                        if (showOnline) {
                            // The observed value wins over the profile snapshot. For example,
                            // observed null with profile.online false gives offline, and observed
                            // true with profile.online false gives online.
                            val onlineState = observedOnline.value ?: (profile.online == true)
                            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)) {
                                OnlineIndicator(isOnline = onlineState)
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(profile.displayName ?: "", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp))
                        Text(profile.username ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Info rows
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                        val notFill = "未填写"
                        if (capabilities?.canEditRemark == true) {
                            val remarkRaw = profile.remark
                            // Blank counts as empty, so a remark of spaces shows the placeholder.
                            // The non-null assertion below is reached only when the remark is not
                            // blank, and therefore not null.
                            val remarkEmpty = remarkRaw.isNullOrBlank()
                            // The remark row exists only with canEditRemark. isEditable follows
                            // isEditingRemark, so the same row switches between display and
                            // editor. Starting an edit seeds the editor with the current remark,
                            // or an empty string. Saving needs userId to parse as an Int, or toInt
                            // throws. On success, editing ends and a toast appears only when the
                            // message is non-null; on error, the editor stays open and the error
                            // is shown.
                            ProfileInfoRow(
                                label = "备注",
                                value = if (remarkEmpty) notFill else profile.remark!!,
                                isEmpty = remarkEmpty,
                                isEditable = isEditingRemark.value,
                                editValue = editingRemark.value,
                                onValueChange = { editingRemark.value = it },
                                onStartEdit = { editingRemark.value = profile.remark ?: ""; isEditingRemark.value = true },
                                onSaveEdit = {
                                    viewModel.setFriendRemark(userId.toInt(), editingRemark.value,
                                        onSuccess = { msg -> isEditingRemark.value = false; msg?.let { PPToastManager.showSuccess(it) } },
                                        onError = { msg -> PPToastManager.showError(msg) })
                                },
                                canEdit = true
                            )
                        }

                        val nickRaw = profile.nickname
                        // Same blank test as the remark: the assertion runs only for a non-blank
                        // nickname.
                        val nickEmpty = nickRaw.isNullOrBlank()
                        ProfileInfoRow(label = "昵称", value = if (nickEmpty) notFill else profile.nickname!!, isEmpty = nickEmpty)

                        val sexRaw = profile.sex
                        // Only 1 and 2 count as filled. Any other value, including null or 0,
                        // shows the placeholder and is marked empty.
                        val sexEmpty = sexRaw != 1 && sexRaw != 2
                        ProfileInfoRow(label = "性别", value = when (sexRaw) { 1 -> "男"; 2 -> "女"; else -> notFill }, isEmpty = sexEmpty)

                        // Last seen is shown only to viewers allowed friend fields, and only when
                        // the value is not blank. It has no placeholder row otherwise.
                        if (canShowFriendFields && !profile.lastSeen.isNullOrBlank()) {
                            val lastSeenDisplay = formatLastSeenShort(profile.lastSeen)
                            ProfileInfoRow(label = "最后在线", value = lastSeenDisplay)
                        }

                        val descRaw = profile.description
                        val descEmpty = descRaw.isNullOrBlank()
                        // An empty signature gets its own fallback text instead of the shared
                        // placeholder, but is still flagged isEmpty.
                        ProfileInfoRow(label = "个性签名", value = if (descEmpty) "(这个人很神秘，什么也没写~)" else profile.description!!, isEmpty = descEmpty)
                    }

                    // Dynamic posts
                    val dynamicPostsCount = (profile.recentDynamicPosts ?: emptyList()).size
                    // A null post list counts as 0 posts. Whether the section shows is decided by
                    // shouldShowUserDynamicPostsSection from the capability, that count and the
                    // dynamicPostEnabled flag.
                    if (shouldShowUserDynamicPostsSection(capabilities?.canViewDynamics == true, dynamicPostsCount, dynamicPostEnabled.value)) {
                        Spacer(modifier = Modifier.height(16.dp))
                        // The file domain is read from the config manager on each recomposition of
                        // this section and passed down with the posts.
                        val fileDomain = viewModel.configManager.getFileDomain()
                        ProfileDynamicPostsRow(
                            posts = profile.recentDynamicPosts ?: emptyList(),
                            fileDomain = fileDomain,
                            onClick = { onNavigateToUserDynamicPosts(userId) }
                        )
                    }

                    // Bottom action button
                    Spacer(modifier = Modifier.height(20.dp))
                    // Only the first true capability gets a button, in the order edit self, start
                    // chat, add friend. With none of them, just the surrounding spacers remain.
                    when {
                        capabilities?.canEditSelf == true -> {
                            Button(
                                onClick = onEditProfile,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(44.dp),
                                shape = RoundedCornerShape(22.dp)
                            ) { Text("编辑资料") }
                        }
                        capabilities?.canStartChat == true -> {
                            // There are two guards against double starts. The button is disabled
                            // while a start is pending, and onClick checks the flag again, so a
                            // second tap before recomposition cannot launch a second startChat.
                            val enabledButton = !isStartingChat.value
                            Button(
                                onClick = {
                                    if (!isStartingChat.value) {
                                        isStartingChat.value = true
                                        // The friend name is captured before the asynchronous call
                                        // and passed to onStartChat along with the conversation id
                                        // as a string and the conversation type.
                                        val friendName = profile.friendDisplayName ?: ""
                                        // Both callbacks clear isStartingChat, which re-enables
                                        // the button whether navigation succeeds or an error toast
                                        // is shown.
                                        viewModel.startChat(
                                            userId = userId.toInt(),
                                            onNavigate = { convId, convType ->
                                                isStartingChat.value = false
                                                onStartChat(convId.toString(), convType, friendName)
                                            },
                                            onError = { error -> isStartingChat.value = false; PPToastManager.showError(error) }
                                        )
                                    }
                                },
                                enabled = enabledButton,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(44.dp),
                                shape = RoundedCornerShape(22.dp)
                            ) { StartChatButtonContent(isStartingChat) }
                        }
                        capabilities?.canAddFriend == true -> {
                            // Adding a friend only opens the request dialog flag; no request is
                            // sent from here.
                            Button(
                                onClick = { showRequestDialog.value = true },
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(44.dp),
                                shape = RoundedCornerShape(22.dp)
                            ) { Text("添加好友") }
                        }
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }
            else -> {
                // Denied, NotFound and Error supply their own message. Any other state that
                // reaches this branch without a profile falls back to a generic load-failure text.
                val errorMessage = when (state) {
                    is ProfileUiState.Denied -> state.message
                    is ProfileUiState.NotFound -> state.message
                    is ProfileUiState.Error -> state.message
                    else -> "加载失败"
                }
                // Retry appears only for an Error whose canRetry is true. Denied and NotFound
                // never offer it.
                val canRetry = (state as? ProfileUiState.Error)?.canRetry == true
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(errorMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    if (canRetry) {
                        Spacer(modifier = Modifier.height(16.dp))
                        // The button calls viewModel.retry directly by reference. Any new state it
                        // produces arrives through uiState and recomposes this content.
                        TextButton(onClick = viewModel::retry) { Text("重试") }
                    }
                }
            }
        }
    }
}

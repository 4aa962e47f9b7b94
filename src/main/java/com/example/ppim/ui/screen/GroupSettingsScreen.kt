/*
 * Builds the group settings screen, reading group info and its loading flag from GroupViewModel
 * and sending profile edits, avatar uploads and disbanding back through its callbacks. The current
 * user's role decides what is offered: any role of 1 or more can edit the profile and see the
 * management section, and only role 2 sees the disband button. Each dialog or sheet is driven by a
 * boolean remembered in the screen. The avatar path runs from the bottom sheet to the system
 * picker, then to AvatarCropView in place of the whole screen, then to the upload.
 * SettingsSection, SettingsItem and SettingsSwitchItem are the card and row layouts the lists are
 * built from.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.ui.components.AvatarCropView
import com.example.ppim.ui.components.PPInputDialog
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 群聊设置页
 *
 * 角色判断使用当前用户的 my_role 字段（群主 role=2）
 */
@Composable
fun GroupSettingsScreen(
    groupId: String,
    onBack: () -> Unit = {},
    onResult: (String) -> Unit = {},
    onMembers: (String) -> Unit = {},
    viewModel: GroupViewModel = hiltViewModel()
) {
    // Both are observed as Compose State, so any change to the view model's group info or loading
    // flag recomposes the screen.
    val groupInfo = viewModel.groupInfo.collectAsState()
    val groupInfoLoading = viewModel.groupInfoLoading.collectAsState()
    // Strings are resolved here during composition because stringResource is composable and cannot
    // be called from the click callbacks that show the toasts; the mute texts are passed on to the
    // management items.
    val allMutedText = stringResource(R.string.toast_all_muted)
    val allUnmutedText = stringResource(R.string.toast_all_unmuted)

    val saveText = stringResource(R.string.toast_group_name_updated)
    val descSaveText = stringResource(R.string.toast_group_desc_updated)
    val disbandText = stringResource(R.string.toast_group_disbanded)
    val avatarUpdatedText = stringResource(R.string.toast_avatar_updated)
    val cameraText = stringResource(R.string.toast_feature_camera)

    // Each flag shows one dialog or sheet; the values survive recomposition but are reset if the
    // screen leaves the composition.
    val showNameDialog = remember { mutableStateOf(false) }
    val showDescDialog = remember { mutableStateOf(false) }
    val showDisbandDialog = remember { mutableStateOf(false) }
    val showAvatarOptions = remember { mutableStateOf(false) }
    // Set just before the upload call and cleared in both callbacks; while true, the avatar row
    // ignores taps and its subtitle reads as uploading.
    val avatarUploading = remember { mutableStateOf(false) }
    // Non-null only while a picked image waits to be cropped; any non-null value switches the
    // whole screen to the crop view.
    val avatarUri = remember { mutableStateOf<android.net.Uri?>(null) }

    // Missing group info or a null role falls back to 0, so nothing editable is offered until info
    // arrives; for example role 1 can edit but not disband, while role 2 can do both.
    val myRole = groupInfo.value?.my_role ?: 0
    val isOwner = myRole == 2

    // 首次加载群信息（仅在 groupInfo 为空时拉取）
    LaunchedEffect(groupId) {
        // Keyed on groupId, so this reruns if the id changes, but it fetches only when no info is
        // held and otherwise reuses what the view model has; groupId must be numeric text, since
        // toInt() throws otherwise.
        if (groupInfo.value == null) {
            viewModel.loadGroupInfo(groupId.toInt())
        }
    }

    // Registered before the early return below so the launcher is remembered in every composition;
    // a cancelled pick yields null and leaves avatarUri unchanged.
    val photoLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
        onResult = { uri: android.net.Uri? ->
            if (uri != null) {
                avatarUri.value = uri
            }
        }
    )

    // While an image waits for cropping, the crop view replaces the scaffold and every dialog
    // below; setting avatarUri back to null on crop or cancel brings the settings back.
    if (avatarUri.value != null) {
        // The cropped file goes straight to uploadGroupAvatar; the uploading flag is cleared on
        // success and on failure, and a success toast appears only when the returned message is
        // non-null.
        AvatarCropView(
            imageUri = avatarUri.value!!,
            onCrop = { croppedFile: java.io.File ->
                avatarUri.value = null
                avatarUploading.value = true
                viewModel.uploadGroupAvatar(groupId.toInt(), croppedFile,
                    onSuccess = { msg: String? ->
                        avatarUploading.value = false
                        msg?.let { PPToastManager.showSuccess(it) }
                    },
                    onError = { msg: String ->
                        avatarUploading.value = false
                        PPToastManager.showError(msg)
                    }
                )
            },
            onCancel = {
                avatarUri.value = null
            }
        )
        // Returning here skips the scaffold and all dialog blocks for this composition.
        return
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = "群设置",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        if (groupInfoLoading.value && groupInfo.value == null) {
            // The full-page spinner shows only on a first load, when loading is true and no info
            // exists; a reload while info is held keeps the content visible.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Roles 1 and 2 both pass this check; role 0 still sees the profile rows, but their
            // edit taps do nothing.
            val canManage = myRole >= 1
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(modifier = Modifier.height(Dimensions.spaceM))
                SettingsSection(title = "群资料") {
                    // Taps are ignored for non-managers and while an upload is running, so the
                    // sheet cannot start a second upload.
                    SettingsItem(
                        icon = Icons.Default.Image,
                        title = "群头像",
                        subtitle = if (avatarUploading.value) "上传中…" else "更换群头像",
                        onClick = {
                            if (canManage && !avatarUploading.value) {
                                showAvatarOptions.value = true
                            }
                        }
                    )
                    HorizontalDivider()
                    // The subtitle shows the current name and falls back to an empty string while
                    // info is missing.
                    SettingsItem(
                        icon = Icons.Default.Edit,
                        title = "群名称",
                        subtitle = groupInfo.value?.name ?: "",
                        onClick = { if (canManage) showNameDialog.value = true }
                    )
                    HorizontalDivider()
                    SettingsItem(
                        icon = Icons.Default.Description,
                        title = "群简介",
                        subtitle = groupInfo.value?.description ?: "",
                        onClick = { if (canManage) showDescDialog.value = true }
                    )
                    HorizontalDivider()
                    // This row is open to every role; navigation is left to the caller through
                    // onMembers.
                    SettingsItem(
                        icon = Icons.Default.Group,
                        title = "群成员",
                        subtitle = "查看群成员",
                        onClick = { onMembers(groupId) }
                    )
                }
                // The management rows come from GroupManageSettingsItems, whose result is invoked
                // with this ColumnScope so that they stack inside the same card.
                if (canManage) {
                    Spacer(modifier = Modifier.height(Dimensions.spaceM))
                    SettingsSection(title = "群管理") {
                        GroupManageSettingsItems(viewModel, groupId, allMutedText, allUnmutedText, onResult, groupInfo)(this)
                    }
                }
                // Only role 2 reaches the disband button.
                if (isOwner) {
                    Spacer(modifier = Modifier.height(Dimensions.spaceM))
                    Button(
                        onClick = { showDisbandDialog.value = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Dimensions.pagePaddingHorizontal),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                    ) {
                        Text("解散群聊")
                    }
                }
                Spacer(modifier = Modifier.height(Dimensions.spaceM))
            }
        }
    }

    // ====== 弹窗 ======

    // 群名称编辑弹窗
    if (showNameDialog.value) {
        // Remembered inside the if block, so the flag is dropped when the dialog closes and starts
        // as false each time it opens.
        val nameUpdating = remember { mutableStateOf(false) }
        // On success the dialog closes; on error it stays open after the error toast, so the user
        // can retry the same input.
        PPInputDialog(
            title = "修改群名称",
            initialValue = groupInfo.value?.name ?: "",
            placeholder = "请输入群名称",
            maxLength = 30,
            isLoading = nameUpdating.value,
            allowBlank = false,
            onDismiss = { showNameDialog.value = false },
            onConfirm = { newName ->
                nameUpdating.value = true
                viewModel.updateGroupProfile(groupId.toInt(), name = newName, onSuccess = { msg: String? ->
                    nameUpdating.value = false
                    msg?.let { PPToastManager.showSuccess(it) }
                    showNameDialog.value = false
                }, onError = { msg: String ->
                    nameUpdating.value = false
                    PPToastManager.showError(msg)
                })
            }
        )
    }

    // 群简介编辑弹窗
    if (showDescDialog.value) {
        // Follows the same flow as the name dialog, with its own loading flag that also resets on
        // each opening.
        val descUpdating = remember { mutableStateOf(false) }
        // Only the description argument is passed to updateGroupProfile here, while the name
        // dialog passes only name; blank input is allowed for the description.
        PPInputDialog(
            title = "修改群简介",
            initialValue = groupInfo.value?.description ?: "",
            placeholder = "请输入群简介",
            maxLength = 200,
            showCount = true,
            minLines = 3,
            maxLines = 6,
            isLoading = descUpdating.value,
            allowBlank = true,
            onDismiss = { showDescDialog.value = false },
            onConfirm = { newDesc ->
                descUpdating.value = true
                viewModel.updateGroupProfile(groupId.toInt(), description = newDesc, onSuccess = { msg: String? ->
                    descUpdating.value = false
                    msg?.let { PPToastManager.showSuccess(it) }
                    showDescDialog.value = false
                }, onError = { msg: String ->
                    descUpdating.value = false
                    PPToastManager.showError(msg)
                })
            }
        )
    }

    // 头像选择底部弹窗
    if (showAvatarOptions.value) {
        // Both options close the sheet first; the gallery option then opens the system picker
        // limited to images, and its result feeds avatarUri above.
        ModalBottomSheet(
            onDismissRequest = { showAvatarOptions.value = false },
            shape = PPIMShapes.BottomSheet
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = Dimensions.spaceM)) {
                Text(
                    text = "选择头像",
                    modifier = Modifier.padding(
                        horizontal = Dimensions.pagePaddingHorizontal,
                        vertical = Dimensions.spaceS
                    ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                HorizontalDivider()
                Surface(
                    onClick = {
                        showAvatarOptions.value = false
                        photoLauncher.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = Dimensions.pagePaddingHorizontal,
                            vertical = Dimensions.spaceM
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Image, contentDescription = null)
                        Spacer(modifier = Modifier.width(Dimensions.spaceM))
                        Text("从相册选择", style = MaterialTheme.typography.bodyLarge)
                    }
                }
                Surface(
                    onClick = {
                        showAvatarOptions.value = false
                        PPToastManager.showInfo(cameraText)  // 拍照暂未实现，仅提示
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = Dimensions.pagePaddingHorizontal,
                            vertical = Dimensions.spaceM
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.CameraAlt, contentDescription = null)
                        Spacer(modifier = Modifier.width(Dimensions.spaceM))
                        Text("拍照", style = MaterialTheme.typography.bodyLarge)
                    }
                }
                Spacer(modifier = Modifier.height(Dimensions.spaceM))
            }
        }
    }

    // 解散群确认弹窗
    if (showDisbandDialog.value) {
        // Dismissing or cancelling only closes the dialog; confirming calls disbandGroup, and
        // either callback closes it, with success also calling onBack before the toast is shown.
        AlertDialog(
            onDismissRequest = { showDisbandDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.disbandGroup(
                        groupId = groupId.toInt(),
                        onSuccess = { msg ->
                            showDisbandDialog.value = false
                            onBack()
                            msg?.let { PPToastManager.showSuccess(it) }
                        },
                        onError = { msg ->
                            showDisbandDialog.value = false
                            PPToastManager.showError(msg)
                        }
                    )
                }) {
                    Text("解散", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisbandDialog.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("解散群聊") },
            text = { Text("确定要解散「${groupInfo.value?.name}」吗？解散后所有成员将被移出群组，此操作不可撤销。") }
        )
    }
}

/**
 * Draws a section header in the primary color above a full-width rounded card; content runs in a
 * Column, so callers stack rows and dividers directly.
 */
@Composable
private fun SettingsSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleSmall
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal),
            shape = RoundedCornerShape(Dimensions.cornerM),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                content()
            }
        }
    }
}

/**
 * Draws one tappable settings row: an icon, a title above a one-line subtitle, and a trailing
 * chevron.
 */
@Composable
fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // clickable comes before padding in the chain, so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(Dimensions.spaceM),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(Dimensions.spaceM))
        // weight(1f) gives the text column all leftover width, which keeps the chevron at the end
        // of the row whatever the subtitle length.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
            // Long subtitles, such as a group description, are limited to one line here.
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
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
 * Uses the same layout as SettingsItem but puts a Switch where the chevron would be; the row
 * itself is not clickable, so only the Switch toggles, and its subtitle has no line limit.
 */
@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Dimensions.spaceM),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(Dimensions.spaceM))
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The Switch shows checked exactly as passed and changes only when the caller updates that
        // value from onCheckedChange.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

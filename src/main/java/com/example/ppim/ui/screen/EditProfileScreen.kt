/*
 * Shows the profile editing screen. It copies the ProfileViewModel fields into local editable
 * state once, and on save sends back only the fields that changed, through updateProfile. An
 * avatar change runs from the bottom sheet to the image picker and into croppedUri, which replaces
 * the whole screen with AvatarCropView until the crop is confirmed or cancelled. A confirmed crop
 * goes to uploadAvatar while a spinner overlays the avatar. Sex and birthday are edited in
 * dialogs. Results of both calls are shown through PPToastManager, and a successful save also
 * calls onBack.
 */
package com.example.ppim.ui.screen

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.ui.components.AvatarCropView
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.ProfileViewModel

@Composable
fun EditProfileScreen(
    onBack: () -> Unit,
    model: ProfileViewModel = hiltViewModel()
) {
    stringResource(R.string.toast_avatar_updated)
    stringResource(R.string.success_save)
    // Read here, outside any click handler, because stringResource is composable. The text labels
    // the bottom sheet entry that opens the image picker.
    val featureCameraText = stringResource(R.string.toast_feature_camera)
    // These remember calls have no keys, so the model values seed the fields only on first
    // composition. Later changes to the model do not overwrite what the user has typed.
    var nickname by remember { mutableStateOf(model.nickname) }
    var description by remember { mutableStateOf(model.description ?: "") }
    var birthday by remember { mutableStateOf(model.birthday ?: "") }
    // The State holder is kept as well as the delegated var, because SexSelectorContent receives
    // the holder itself and can write the chosen value straight into the screen state.
    val sexState = remember { mutableStateOf(model.sex) }
    var sex by sexState
    var isUploading by remember { mutableStateOf(false) }
    var showAvatarOptions by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Kept as a holder for the same reason, so SexSelectorCancelButton and SexSelectorContent can
    // close the dialog themselves.
    val showSexSelectorState = remember { mutableStateOf(false) }
    var showSexSelector by showSexSelectorState

    val clipboardManager = LocalClipboardManager.current
    // While this is non-null, the screen shows only the crop view. Setting it back to null, on
    // crop or cancel, brings the edit form back.
    val croppedUri = remember { mutableStateOf<Uri?>(null) }

    // A null result, such as the user backing out of the picker, leaves croppedUri unchanged, so
    // the form stays visible.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            uri?.let { croppedUri.value = it }
        }
    )

    // 如果 croppedUri 不为 null，显示裁剪页面并隐藏编辑资料内容
    croppedUri.value?.let { uri ->
        AvatarCropView(
            imageUri = uri,
            onCrop = { file ->
                croppedUri.value = null // 关闭裁剪页面

                // 上传头像
                isUploading = true
                model.uploadAvatar(
                    file = file,
                    onSuccess = { msg ->
                        isUploading = false
                        msg?.let { PPToastManager.showSuccess(it) }
                    },
                    onError = { msg ->
                        isUploading = false
                        PPToastManager.showError(msg)
                    }
                )
            },
            onCancel = {
                croppedUri.value = null // 取消裁剪
            }
        )
        // Returning early skips the Scaffold entirely. State remembered above this point keeps its
        // value while cropping. State remembered inside the Scaffold, such as isLoading, the
        // scroll position and tempBirthday, leaves composition and starts fresh once the form is
        // shown again.
        return // 不显示编辑资料内容
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = "编辑资料",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(Dimensions.pagePaddingHorizontal)
                .padding(vertical = Dimensions.spaceL)
        ) {
            // ========== 区域1：个人信息编辑 ==========
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 头像
                Box {
                    // The avatar image comes from model.avatarKey, not from the local upload, so
                    // it changes only when the model updates that key. The nickname passed here is
                    // the local edited value.
                    PPAvatar(
                        name = nickname,
                        size = Dimensions.avatarXXL,
                        onClick = { showAvatarOptions = true },
                        fileKey = model.avatarKey,
                        configManager = model.configManager
                    )
                    // 上传中蒙层
                    if (isUploading) {
                        // matchParentSize makes the overlay exactly the size of the avatar, so the
                        // spinner is centred over it while isUploading is true.
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clickable(enabled = false) { },
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }

                Text(
                    text = "点击更换头像",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(Dimensions.spaceL))

            // 账号（可复制）
            val currentUsername = model.username ?: ""
            // A null username is shown and copied as an empty string.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Text(
                    text = currentUsername,
                    modifier = Modifier.clickable {
                        // Tapping copies the whole username to the clipboard and confirms with a
                        // success toast.
                        clipboardManager.setText(AnnotatedString(currentUsername))
                        PPToastManager.showSuccess("已复制")
                    }.padding(Dimensions.spaceM),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            Spacer(Modifier.height(Dimensions.spaceM))

            // 昵称（可编辑）
            PPTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = stringResource(R.string.nickname),
                placeholder = "请输入昵称"
            )
            Spacer(Modifier.height(Dimensions.spaceM))

            // 性别（可点击修改）
            Surface(
                onClick = { showSexSelector = true },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // 1 shows as male and 2 as female. Any other value, including the initial one when
                // the model has no sex set, shows as not set.
                Text(
                    text = when (sex) { 1 -> "男"; 2 -> "女"; else -> "未设置" },
                    modifier = Modifier.padding(Dimensions.spaceM),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            Spacer(Modifier.height(Dimensions.spaceM))

            // 出生日期 (可点击更改)
            Surface(
                onClick = { showDatePicker = true },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // Shows the raw birthday string, empty when the model had none. The dialog below
                // accepts free text, so no date format is enforced.
                Text(
                    text = birthday,
                    modifier = Modifier.padding(Dimensions.spaceM),
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            Spacer(Modifier.height(Dimensions.spaceM))

            // 个性签名
            PPTextField(
                value = description,
                onValueChange = { description = it },
                label = "个性签名",
                placeholder = "请输入个性签名",
                singleLine = false,
                maxLines = 4
            )
            Spacer(Modifier.height(Dimensions.spaceXL))
            // 保存按钮
            var isLoading by remember { mutableStateOf(false) }
            // Each field is passed only if it differs from the model value it was seeded from, and
            // null otherwise. For example, if the model description is null and the user types
            // "hi", "hi" is sent; if the field stays empty, it compares equal to "" and null is
            // sent. A field cleared from "abc" sends "", not null. The button stays disabled while
            // a save or an avatar upload is running. On success it leaves the screen through
            // onBack.
            PPButton(
                text = stringResource(R.string.save),
                onClick = {
                    isLoading = true
                    model.updateProfile(
                        nickname = nickname.takeIf { it != model.nickname },
                        description = description.takeIf { it != (model.description ?: "") },
                        sex = sex.takeIf { it != model.sex },
                        birthday = birthday.takeIf { it != (model.birthday ?: "") },
                        onSuccess = { msg ->
                            isLoading = false
                            msg?.let { PPToastManager.showSuccess(it) }
                            onBack()
                        },
                        onError = { msg ->
                            isLoading = false
                            PPToastManager.showError(msg)
                        }
                    )
                },
                type = PPButtonType.Primary,
                enabled = !isLoading && !isUploading,
                isLoading = isLoading,
                fullWidth = true
            )
        }

        // 性别选择器
        if (showSexSelector) {
            // The only button, filled by SexSelectorCancelButton, goes in the confirm slot.
            // Tapping outside the dialog also closes it, through onDismissRequest.
            AlertDialog(
                onDismissRequest = { showSexSelector = false },
                confirmButton = { SexSelectorCancelButton(showSexSelectorState) },
                title = { Text("选择性别") },
                text = { SexSelectorContent(sexState, showSexSelectorState) }
            )
        }

        // 日期选择器
        if (showDatePicker) {
            // 对话框内编辑的临时值，确认后才写回
            var tempBirthday by remember { mutableStateOf(birthday) }
            // Because tempBirthday is remembered inside the if, each opening of the dialog starts
            // from the current birthday. Cancel or a tap outside drops the edit, and only the
            // confirm button copies it back.
            AlertDialog(
                onDismissRequest = { showDatePicker = false },
                confirmButton = {
                    TextButton(onClick = {
                        birthday = tempBirthday
                        showDatePicker = false
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { showDatePicker = false }) { Text("取消") }
                },
                title = { Text("选择出生日期") },
                text = {
                    OutlinedTextField(
                        value = tempBirthday,
                        onValueChange = { tempBirthday = it }
                    )
                }
            )
        }

        // 头像操作底部菜单
        if (showAvatarOptions) {
            // The sheet has a single entry. It closes when the user taps outside it or picks the
            // entry.
            ModalBottomSheet(
                onDismissRequest = { showAvatarOptions = false },
                shape = PPIMShapes.BottomSheet
            ) {
                Text(
                    featureCameraText,
                    modifier = Modifier.clickable {
                        // The sheet is hidden before the picker launches, so it is already gone
                        // when the result returns and the crop view takes over.
                        showAvatarOptions = false
                        // ImageOnly limits the picker to still images. The chosen Uri arrives in
                        // the launcher callback above and opens the crop view.
                        imagePickerLauncher.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly
                            )
                        )
                    }
                )
            }
        }
    }
}

@Preview(name = "Light", showBackground = true)
@Composable
private fun EditProfileScreenPreview() {
    PPIMTheme {
        // The preview relies on the default hiltViewModel() argument for model.
        EditProfileScreen(onBack = {})
    }
}

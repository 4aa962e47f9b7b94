/*
 * Compose screen for writing a new group notice or editing an existing one. In edit mode it asks
 * the view model for the notice and copies it into local state once per notice id. The image and
 * file pickers upload each pick straight away and keep the ids the server returns. Submit sends
 * only those ids through createNotice or updateNotice. The same remembered state holders are
 * handed to CreateNoticeScreenContent and the submit button, and the derived hasChanges flag
 * drives both back handling and the discard dialog.
 */
package com.example.ppim.ui.screen

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.viewmodel.GroupViewModel
import com.example.ppim.util.createTempFileFromUri
import com.example.ppim.util.getFileNameFromUri
import java.util.UUID

@Composable
fun CreateNoticeScreen(
    groupId: Int,
    editingNoticeId: Int? = null,
    onBack: () -> Unit,
    viewModel: GroupViewModel = hiltViewModel()
) {
    val isEditMode = editingNoticeId != null
    // Title and content are plain string states, each starting empty; they are filled either by
    // typing or by the edit-mode prefill below.
    val title = rememberSaveableNoticeText()
    val content = rememberSaveableNoticeText()
    val context = LocalContext.current

    val selectedImageUri = remember { mutableStateOf<Uri?>(null) }
    val existingImageUrl = remember { mutableStateOf<String?>(null) }
    val uploadedImageId = remember { mutableStateOf<Int?>(null) }
    val removeImage = remember { mutableStateOf(false) }
    val selectedFiles = remember { mutableStateOf(listOf<SelectedFile>()) }
    val isSubmitting = remember { mutableStateOf(false) }
    val isUploadingImage = remember { mutableStateOf(false) }
    // Records which notice id has already been copied into the fields, so a later emission of the
    // same detail does not overwrite what the user has typed.
    val prefilledForId = remember { mutableStateOf<Int?>(null) }
    val showDiscardDialog = remember { mutableStateOf(false) }

    // Keyed on editingNoticeId, so the detail is fetched once per id; in create mode the id is
    // null and nothing is loaded.
    LaunchedEffect(editingNoticeId) {
        editingNoticeId?.let { viewModel.loadNoticeDetail(groupId, it) }
    }

    val noticeDetail by viewModel.selectedNoticeDetail.collectAsState()
    val noticeDetailLoading = viewModel.noticeDetailLoading.collectAsState()

    LaunchedEffect(noticeDetail) {
        val detail = noticeDetail
        // The id check skips a detail the view model may still hold for a different notice, and
        // the prefilledForId check makes the prefill happen only once per id.
        if (isEditMode && detail != null && editingNoticeId == detail.id && prefilledForId.value != detail.id) {
            title.value = detail.title
            content.value = detail.content
            detail.image?.let { img ->
                uploadedImageId.value = img.id
                // Prefers the thumbnail key and falls back to the full storage key when no
                // thumbnail exists.
                existingImageUrl.value = viewModel.configManager.getFullUrl(img.thumbnail_key ?: img.storage_key)
            }
            // Existing attachments get an "existing:<id>" key, no uri and their uploadedId already
            // set, so they count as uploaded and can be compared against the server list.
            selectedFiles.value = (detail.files ?: emptyList()).map { rf ->
                SelectedFile(key = "existing:${rf.file_id}", uri = null, name = rf.file_info.name, uploadedId = rf.file_id, uploading = false)
            }
            prefilledForId.value = detail.id
        }
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // A new pick replaces any existing image and clears the remove flag; uploadedImageId
            // stays null until the upload callback reports success, so a failed upload leaves no
            // image id.
            selectedImageUri.value = uri
            existingImageUrl.value = null
            uploadedImageId.value = null
            removeImage.value = false
            isUploadingImage.value = true
            viewModel.uploadImageForNotice(uri,
                onSuccess = { id -> uploadedImageId.value = id; isUploadingImage.value = false },
                onError = { msg -> isUploadingImage.value = false; PPToastManager.showError("图片上传失败: $msg") }
            )
        }
    }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri ->
            val fileName = getFileNameFromUri(context, uri) ?: "未知文件"
            // Each pick gets its own key, which the success and error callbacks use to find this
            // entry. Picking the same uri twice gives two entries with distinct keys, each
            // updated or removed on its own.
            val item = SelectedFile(key = "$uri#${UUID.randomUUID()}", uri = uri, name = fileName, uploadedId = null, uploading = true)
            selectedFiles.value = selectedFiles.value + item
            // The picked content is copied to a temp file for upload; the temp file is deleted in
            // both callbacks, and if it cannot be made, the placeholder entry is dropped again.
            val tempFile = createTempFileFromUri(context, uri)
            if (tempFile != null) {
                // Falls back to a generic binary type when the resolver reports no MIME type.
                val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"
                viewModel.uploadFileForNotice(tempFile, mimeType,
                    onSuccess = { id ->
                        selectedFiles.value = selectedFiles.value.map { if (it.key == item.key) it.copy(uploadedId = id, uploading = false) else it }
                        tempFile.delete()
                    },
                    onError = { _ ->
                        selectedFiles.value = selectedFiles.value.filter { it.key != item.key }
                        PPToastManager.showError("文件上传失败: $fileName")
                        tempFile.delete()
                    }
                )
            } else {
                selectedFiles.value = selectedFiles.value.filter { it.key != item.key }
                PPToastManager.showError("无法读取文件: $fileName")
            }
        }
    }

    // Edit mode compares the fields with the loaded detail and reports false until the detail
    // arrives. Files are compared as ordered id lists: with server files [3, 5], removing 5 gives
    // [3] != [3, 5], and a file still uploading adds a null id, so both count as changes.
    val hasChanges = if (isEditMode) {
        val detail = noticeDetail
        detail != null && (
            title.value != detail.title ||
            content.value != detail.content ||
            selectedImageUri.value != null || removeImage.value ||
            selectedFiles.value.map { it.uploadedId } != (detail.files ?: emptyList()).map { it.file_id }
        )
    } else {
        title.value.isNotEmpty() || content.value.isNotEmpty() || selectedImageUri.value != null || selectedFiles.value.isNotEmpty()
    }

    // Uploads still running block submit, and in edit mode an unchanged notice cannot be
    // resubmitted.
    val canSubmit = title.value.isNotBlank() && content.value.isNotBlank() && !isUploadingImage.value && selectedFiles.value.none { it.uploading } && !isSubmitting.value && (!isEditMode || hasChanges)

    // Top-bar back is ignored during submit, asks for confirmation when there are changes, and
    // otherwise leaves at once.
    val tryBack: () -> Unit = { if (!isSubmitting.value) { if (hasChanges) showDiscardDialog.value = true else onBack() } }
    // While submitting, the handler is enabled only to swallow system back. When nothing has
    // changed it is disabled, so back falls through to normal navigation.
    BackHandler(enabled = isSubmitting.value || hasChanges) {
        if (!isSubmitting.value) { showDiscardDialog.value = true }
    }

    val onSubmit: () -> Unit = {
        isSubmitting.value = true
        val fileIds = selectedFiles.value.mapNotNull { it.uploadedId }
        if (editingNoticeId != null) {
            // A new or prefilled image id is sent as is, so an untouched existing image is sent
            // again with its own id. An explicit removal sends 0, and otherwise null is sent.
            val imageId: Int? = if (uploadedImageId.value != null) uploadedImageId.value
            else if (removeImage.value) 0
            else null
            viewModel.updateNotice(groupId, editingNoticeId, title.value, content.value, imageId,
                fileIds,
                onSuccess = { msg -> isSubmitting.value = false; PPToastManager.showSuccess(msg ?: "公告已更新"); onBack() },
                onError = { msg -> isSubmitting.value = false; PPToastManager.showError(msg) }
            )
        } else {
            // On create, an empty attachment list is sent as null rather than as an empty list.
            viewModel.createNotice(groupId, title.value, content.value, uploadedImageId.value,
                if (fileIds.isNotEmpty()) fileIds else null,
                onSuccess = { msg -> isSubmitting.value = false; PPToastManager.showSuccess(msg ?: "公告已发布"); onBack() },
                onError = { msg -> isSubmitting.value = false; PPToastManager.showError(msg) }
            )
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            PPTopBar(
                title = if (isEditMode) "编辑公告" else "发布公告",
                showBack = true,
                onBack = tryBack,
                actions = {
                    CreateNoticeSubmitButton(onSubmit, canSubmit, isEditMode, isSubmitting).invoke(this)
                }
            )
        }
    ) { padding ->
        CreateNoticeScreenContent(
            isEditMode, editingNoticeId, noticeDetailLoading, prefilledForId,
            title, content,
            imagePickerLauncher = imagePicker, isSubmitting = isSubmitting, uploadedImageId = uploadedImageId,
            imageRemovedByUser = removeImage, imageUploading = isUploadingImage, existingImageUrl = existingImageUrl,
            selectedImageUri = selectedImageUri, filePickerLauncher = filePicker, selectedFiles = selectedFiles
        )(padding)
    }

    // Confirming discards by calling onBack directly; dismissing or cancelling only hides the
    // dialog.
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showDiscardDialog.value = false; onBack() }, colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("放弃") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog.value = false }) { Text("取消") }
            },
            title = { Text("放弃编辑？") },
            text = { Text("当前编辑的内容尚未保存，确定要放弃吗？") }
        )
    }
}

private const val MAX_TITLE = 50

/**
 * Each call site gets its own empty string state, remembered across recompositions.
 */
@Composable
private fun rememberSaveableNoticeText() = remember { mutableStateOf("") }

/**
 * Shows a right-aligned "length / max" counter. It switches to the tertiary color at 90% of the
 * limit, truncated to an integer: with maxLength 50 the threshold is (50 * 0.9).toInt() = 45, so
 * 45 or more characters change the color.
 */
@Composable
fun CharCounterRow(text: String, maxLength: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        Text("${text.length} / $maxLength",
            color = if (text.length >= (maxLength * 0.9).toInt()) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/*
 * Renders the form for writing or editing a notice, with a title, a body, an optional display
 * image and a list of attachments. Every piece of form state arrives as a State or MutableState
 * owned by the caller: the composable reads these to draw, and the private handlers write to them,
 * which recomposes the form. Picking an image or files only launches the two result launchers
 * passed in; what happens with their results is decided where they were created. In edit mode the
 * form is replaced by a spinner until the edited notice is loaded or prefilled. Most controls are
 * disabled while isSubmitting is true.
 */
package com.example.ppim.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.theme.Dimensions

/**
 * Writes made here go straight into the caller's state holders, so the caller sees title, content,
 * image and attachment changes without any callback.
 */
internal class CreateNoticeScreenContent(
    private val isEditMode: Boolean,
    private val editingNoticeId: Int?,
    private val noticeDetailLoading: State<Boolean>,
    private val prefilledForId: MutableState<Int?>,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val isSubmitting: MutableState<Boolean>,
    private val selectedImageUri: MutableState<Uri?>,
    private val existingImageUrl: MutableState<String?>,
    private val imageUploading: MutableState<Boolean>,
    private val uploadedImageId: MutableState<Int?>,
    private val imageRemovedByUser: MutableState<Boolean>,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val selectedFiles: MutableState<List<SelectedFile>>
) {
    /**
     * Being an invoke operator, an instance is called like a composable, for example
     * content(padding).
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // While the notice being edited is still loading and not yet prefilled, show a spinner only
        if (isEditMode && noticeDetailLoading.value && prefilledForId.value != editingNoticeId) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // The early return skips the whole form, so no field can be edited before prefilling
            // for editingNoticeId has happened.
            return
        }
        // The outer padding and imePadding apply before verticalScroll, so the scroll area stops
        // above the keyboard, while the last padding insets the scrolled content itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimensions.spaceM, vertical = Dimensions.spaceM),
            verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            // Edits go through onTitleChange, so a rejected edit leaves the field showing the
            // previous text.
            PPTextField(value = title.value, onValueChange = { onTitleChange(it) }, label = "标题", enabled = !isSubmitting.value, singleLine = true, imeAction = ImeAction.Next)
            // The 50 here must match the limit in onTitleChange, or the counter will disagree with
            // what the field accepts.
            CharCounterRow(title.value, 50)
            // No line limit applies here, because onContentChange caps the text by UTF-8 byte size
            // instead.
            PPTextField(value = content.value, onValueChange = { onContentChange(it) }, label = "内容", enabled = !isSubmitting.value, singleLine = false, minLines = 12, keyboardType = KeyboardType.Text, imeAction = ImeAction.Default)
            Text(text = "展示图片（可选）", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The picker button shows only while neither a new nor a stored image exists, and
            // removeImage clearing both brings it back.
            if (selectedImageUri.value == null && existingImageUrl.value == null) {
                OutlinedButton(onClick = { imagePickerLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth(), enabled = !isSubmitting.value) {
                    Text(text = "选择图片")
                }
            } else {
                Box(modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(Dimensions.cornerM))) {
                    // A newly picked image takes precedence over the one already stored
                    AsyncImage(model = selectedImageUri.value ?: existingImageUrl.value, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // A dimmed overlay with a small spinner covers the preview while
                    // imageUploading is true.
                    if (imageUploading.value) {
                        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                        }
                    }
                    // Removal is blocked while an upload runs as well as during submission.
                    val enabled = !isSubmitting.value && !imageUploading.value
                    val modifier = Modifier.align(Alignment.TopEnd).size(32.dp)
                    // The class-level isEditMode is passed in, so in create mode the removal never
                    // sets imageRemovedByUser.
                    IconButton(onClick = { removeImage(isEditMode) }, modifier = modifier, enabled = enabled) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "附件（可选）", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = { filePickerLauncher.launch(arrayOf("*/*")) }, enabled = !isSubmitting.value) {
                    Text(text = "添加文件", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
            // Rows follow the list order of selectedFiles, and one row is drawn for each entry.
            for (selectedFile in selectedFiles.value) {
                Row(modifier = Modifier.fillMaxWidth().background(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), shape = RoundedCornerShape(Dimensions.cornerS)).padding(Dimensions.spaceS), verticalAlignment = Alignment.CenterVertically) {
                    Icon(imageVector = Icons.AutoMirrored.Outlined.InsertDriveFile, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(Dimensions.spaceS))
                    Text(text = selectedFile.name, modifier = Modifier.weight(1.0f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    // An uploading file shows a spinner in place of its remove button, so it
                    // cannot be removed until its upload finishes.
                    if (selectedFile.uploading) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        IconButton(onClick = { removeFile(selectedFile) }, modifier = Modifier.size(24.dp), enabled = !isSubmitting.value) {
                            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(Dimensions.spaceL))
        }
    }

    // Drops the attachment with the same key from the list
    private fun removeFile(file: SelectedFile) {
        // A new list is built and assigned, so the state holder receives a fresh value rather than
        // an in-place change.
        val remaining = ArrayList<SelectedFile>()
        for (element in selectedFiles.value) {
            // Matching is by key, so every entry sharing the key goes; with keys [a, b, a],
            // removing a leaves [b], and an unknown key leaves the contents as they were.
            if (element.key != file.key) {
                remaining.add(element)
            }
        }
        selectedFiles.value = remaining
    }

    // In edit mode, clearing the image also marks the stored one as removed
    private fun removeImage(isEditMode: Boolean) {
        // Clearing the URI, the URL and the uploaded id together removes the preview and drops any
        // reference to an uploaded image.
        selectedImageUri.value = null
        existingImageUrl.value = null
        uploadedImageId.value = null
        // In create mode this resets to false, so there is no stored image to report as removed.
        imageRemovedByUser.value = isEditMode
    }

    // Title is limited to 50 characters
    private fun onTitleChange(it: String) {
        // An over-long edit is rejected whole rather than cut down, so pasting 60 characters
        // leaves the title unchanged. The length counts UTF-16 units, so some emoji count as two.
        if (it.length <= 50) {
            title.value = it
        }
    }

    // Content is limited to 10000 bytes in UTF-8
    private fun onContentChange(it: String) {
        // Each change encodes the whole text. Most Chinese characters take 3 bytes in UTF-8, so
        // about 3333 of them fit, against 10000 ASCII characters.
        if (it.toByteArray(Charsets.UTF_8).size <= 10000) {
            content.value = it
        }
    }
}

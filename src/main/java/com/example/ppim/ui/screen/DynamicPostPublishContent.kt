/*
 * Renders the scrollable body of the picture-and-text post publish screen from state that the
 * caller hoists and passes in, so edits made here write directly into that shared state. The title
 * and body fields accept an edit only when it stays within its limit; otherwise the previous value
 * stays. Media is shown through MediaEditor, whose remove, reorder and cover actions are forwarded
 * to the view model, while adding media launches the supplied system picker. A progress bar
 * appears during upload or publishing, and the visibility row opens the selector by setting
 * showVisibility and summarises the current choice.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.FriendDto
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

/** 图文动态发布页 — 主体内容（含媒体编辑、可见范围选择） */
internal class DynamicPostPublishContent(
    private val viewModel: DynamicPostViewModel,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val media: State<List<DynamicPostMediaItem>>,
    private val uploading: State<Boolean>,
    private val publishing: State<Boolean>,
    private val showVisibility: MutableState<Boolean>,
    private val visibleIds: SnapshotStateList<FriendDto>,
    private val excludeIds: SnapshotStateList<FriendDto>,
    private val visibility: MutableIntState,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied before verticalScroll so it stays fixed, while the inner
        // 16dp padding scrolls with the content.
        val modifier: Modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            OutlinedTextField(
                value = title.value,
                onValueChange = { v ->
                    // Title is limited to 50 code points
                    if (v.codePointCount(0, v.length) <= 50) {
                        // An over-limit edit is dropped whole, not truncated: pasting text that
                        // would take a 48-code-point title to 52 leaves it at 48. Because code
                        // points are counted, an emoji outside the BMP counts once even though it
                        // is two chars.
                        title.value = v
                    }
                },
                label = { Text("标题") },
                supportingText = {
                    Text("${title.value.codePointCount(0, title.value.length)}/50")
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // CJK characters take 3 bytes each in UTF-8, so at most 3333 fit; a 3334th would make
            // 10002 bytes, and that edit is rejected.
            OutlinedTextField(
                value = content.value,
                onValueChange = { v ->
                    // Body is limited to 10000 UTF-8 bytes
                    val bytes = v.toByteArray(Charsets.UTF_8).size
                    if (bytes <= 10_000) content.value = v
                },
                label = { Text("正文") },
                supportingText = {
                    Text("${content.value.toByteArray(Charsets.UTF_8).size}/10000")
                },
                minLines = 4,
                modifier = Modifier.fillMaxWidth()
            )

            // The third argument is true only while there are fewer than 9 items and no upload is
            // running. The picker request is limited to images and videos.
            MediaEditor(
                media.value,
                viewModel.configManager.fileDomain,
                media.value.size < 9 && !uploading.value,
                { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                viewModel::removeDraftMedia,
                viewModel::moveDraftMedia,
                viewModel::setDraftCover
            )

            if (uploading.value || publishing.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // When both flags are set, the upload message is shown instead of the publishing
                // one.
                Text(
                    text = if (uploading.value) "正在上传媒体…" else "正在审核并发布…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Taps are ignored while uploading or publishing, so the visibility selector cannot be
            // opened during either.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !uploading.value && !publishing.value) {
                        showVisibility.value = true
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "谁可以看")
                Spacer(Modifier.weight(1f))
                // Values 1, 2 and 3 map to private, visible to selected friends only, and hidden
                // from selected friends, with the list sizes shown as counts; 0 or any other value
                // shows public.
                Text(
                    text = when (visibility.intValue) {
                        1 -> "私密"
                        2 -> "部分可见（${visibleIds.size}）"
                        3 -> "不给谁看（${excludeIds.size}）"
                        else -> "公开"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

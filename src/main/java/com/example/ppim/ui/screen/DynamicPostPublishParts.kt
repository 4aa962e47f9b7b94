/*
 * Provides the publish page's move-left and move-right icons and its top bar. The bar takes the
 * page's upload and publish flags plus the draft fields as plain values, and sends the draft
 * through viewModel.publishDraft when 发布 is tapped. canExitStoredPublish is set false before the
 * call, then set true again only when the callback reports failure.
 */
package com.example.ppim.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

/**
 * AutoMirrored icons flip in right-to-left layouts, so 前移 still points toward the earlier
 * position.
 */
@Composable
internal fun moveLeftIcon() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "前移")

@Composable
internal fun moveRightIcon() = Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "后移")

/** The publish page's bar: back, and 发布, which sends the draft and leaves on success. */
@Composable
internal fun DynamicPostPublishTopBar(
    onBack: () -> Unit,
    uploading: Boolean,
    publishing: Boolean,
    viewModel: DynamicPostViewModel,
    onPublished: () -> Unit,
    draftMedia: List<DynamicPostMediaItem>,
    visibleFriends: List<FriendDto>,
    excludedFriends: List<FriendDto>,
    title: String,
    content: String,
    visibilityMode: Int,
    canExitStoredPublish: Boolean,
    onCanExitStoredPublishChange: (Boolean) -> Unit
) {
    // busy disables both back and 发布, so neither leaving nor a second publish can start while an
    // upload or publish runs.
    val busy = uploading || publishing
    // 发布 needs at least one of media, a non-blank title or non-blank content. Friends are sent as
    // their ids converted to Long. On failure canExitStoredPublish becomes true even if it was
    // false before the tap.
    TopAppBar(
        title = { Text("发动态") },
        navigationIcon = {
            IconButton(onClick = onBack, enabled = !busy) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        },
        actions = {
            TextButton(
                enabled = !busy && (draftMedia.isNotEmpty() || title.isNotBlank() || content.isNotBlank()),
                onClick = {
                    // A published draft is the view model's to clear; leaving must not clear it again.
                    if (canExitStoredPublish) onCanExitStoredPublishChange(false)
                    viewModel.publishDraft(
                        title, content, visibilityMode,
                        visibleFriends.map { it.id.toLong() }, excludedFriends.map { it.id.toLong() }
                    ) { published -> if (published) onPublished() else onCanExitStoredPublishChange(true) }
                }
            ) { Text(if (publishing) "发布中" else "发布") }
        }
    )
}


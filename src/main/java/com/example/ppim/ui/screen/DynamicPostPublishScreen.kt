/*
 * Builds the compose screen for a dynamic post: title and text, a grid of up to nine draft media
 * items, and a visibility choice over friends. Title, content, visibility mode, the two friend
 * lists and the dialog flag are held in remembered state here, while draft media, the upload and
 * publish flags, friends and messages are collected from the view model's flows. The top bar and
 * content composables get these values, holders and callbacks, and MediaEditor draws the grid from
 * the rows that dynamicPostMediaEditorRows lays out. Leaving the screen clears the draft unless
 * the top bar has turned canExitStoredPublish off.
 */
package com.example.ppim.ui.screen

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.ui.components.CachedAsyncImage
import com.example.ppim.ui.components.DynamicPostVisibilityDialog
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.ImageUtils

/**
 * Shared limit for the picker's selection size, the grid layout and the count shown in
 * MediaEditor's header.
 */
private const val MAX_DYNAMIC_POST_MEDIA = 9

/**
 * Lays out editor cells in rows of three, where each Int is an index into the media list and a
 * trailing null marks the add tile. Example: count 4 with canAdd true gives [0,1,2] and [3,null];
 * count 9 gives three full rows and no add tile.
 */
fun dynamicPostMediaEditorRows(mediaCount: Int, canAdd: Boolean): List<List<Int?>> {
    // Clamping turns a negative count into zero cells and stops indices at 8, so a longer list
    // only shows its first nine items.
    val safeCount = mediaCount.coerceIn(0, MAX_DYNAMIC_POST_MEDIA)
    // The add tile is appended only when adding is allowed and room is left; with count 0 and
    // canAdd false the result has no rows at all.
    val editorItems = (0 until safeCount).toList() +
        if (canAdd && safeCount < MAX_DYNAMIC_POST_MEDIA) listOf(null) else emptyList()
    // chunked leaves a short last row, which MediaEditor pads with spacers.
    return editorItems.chunked(3)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DynamicPostPublishScreen(
    onBack: () -> Unit,
    onPublished: () -> Unit,
    viewModel: DynamicPostViewModel
) {
    // Each value is kept both as a State holder and as a delegated var, because the content
    // composable takes the holders themselves and reads or writes through them.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val contentState = remember { mutableStateOf("") }
    var content by contentState
    val visibilityState = remember { mutableIntStateOf(0) }
    var visibilityMode by visibilityState
    val visibleFriends = remember { mutableStateListOf<FriendDto>() }
    val excludedFriends = remember { mutableStateListOf<FriendDto>() }
    val showFriendDialogState = remember { mutableStateOf(false) }
    var showFriendDialog by showFriendDialogState
    // The view-model flows are also kept as State objects so they can be handed to the content
    // composable unwrapped.
    val draftMediaState = viewModel.draftMedia.collectAsState()
    val draftMedia by draftMediaState
    val uploadingState = viewModel.uploading.collectAsState()
    val uploading by uploadingState
    val publishingState = viewModel.publishing.collectAsState()
    val publishing by publishingState
    val friends by viewModel.friends.collectAsState()
    val message by viewModel.message.collectAsState()
    // While true, disposing the screen clears the draft; the top bar can flip it through
    // onCanExitStoredPublishChange.
    var canExitStoredPublish by remember { mutableStateOf(true) }
    // URIs picked by the user go straight to the view model's addDraftMedia, and the grid redraws
    // from the draftMedia flow.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_DYNAMIC_POST_MEDIA)
    ) { uris ->
        viewModel.addDraftMedia(uris)
    }
    // Friends load once each time this screen enters composition, ready for the visibility dialog.
    LaunchedEffect(Unit) { viewModel.loadFriends() }
    // Keyed on the message value, so the effect reruns each time it changes and shows the new text
    // as an error toast; a null value does nothing.
    LaunchedEffect(message) {
        message?.let {
            PPToastManager.showError(it)
            viewModel.clearMessage()
        }
    }
    // The screen counts as busy while either media upload or publishing is running.
    val dynamicPostIsBusy = uploading || publishing
    // Enabled only while busy, so back presses are swallowed with an info toast instead of
    // leaving; the upload text wins when both flags are set, and when idle the press reaches other
    // handlers.
    BackHandler(enabled = dynamicPostIsBusy) {
        PPToastManager.showInfo(if (uploading) "媒体正在上传，请稍候" else "动态正在发布，请稍候")
    }
    // Each entry starts in the clearing state, and onDispose reads the flag's latest value when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        canExitStoredPublish = true
        onDispose {
            if (canExitStoredPublish) viewModel.clearDraft()
        }
    }
    // The content slot builds a function from the holders and then calls it with the scaffold's
    // padding.
    Scaffold(
        topBar = {
            DynamicPostPublishTopBar(
                onBack = onBack,
                uploading = uploading,
                publishing = publishing,
                viewModel = viewModel,
                onPublished = onPublished,
                draftMedia = draftMedia,
                visibleFriends = visibleFriends,
                excludedFriends = excludedFriends,
                title = title,
                content = content,
                visibilityMode = visibilityMode,
                canExitStoredPublish = canExitStoredPublish,
                onCanExitStoredPublishChange = { canExitStoredPublish = it }
            )
        }
    ) { paddingValues ->
        DynamicPostPublishContent(
            viewModel, pickMedia, titleState, contentState, draftMediaState, uploadingState, publishingState,
            showFriendDialogState, visibleFriends, excludedFriends, visibilityState
        )(paddingValues)
    }
    // The dialog is drawn over the scaffold whenever the flag is set, and the content composable
    // can set it through showFriendDialogState.
    if (showFriendDialog) {
        // Mode 3 preselects the excluded list and every other mode preselects the visible list;
        // onConfirm replaces both lists in full and then closes the dialog.
        DynamicPostVisibilityDialog(
            friends = friends,
            configManager = viewModel.configManager,
            initialMode = visibilityMode,
            initialSelected = if (visibilityMode == 3) excludedFriends else visibleFriends,
            onDismiss = { showFriendDialog = false },
            onConfirm = { mode, visible, excluded ->
                visibilityMode = mode
                visibleFriends.clear()
                visibleFriends.addAll(visible)
                excludedFriends.clear()
                excludedFriends.addAll(excluded)
                showFriendDialog = false
            }
        )
    }
}

/**
 * Draws the count header and the media grid; every callback gets indices into list, and the list
 * itself is never changed here.
 */
@Composable
fun MediaEditor(
    list: List<DynamicPostMediaItem>,
    baseUrl: String,
    canAdd: Boolean,
    onAddClick: () -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onSetCover: (Int) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "媒体 ${list.size}/$MAX_DYNAMIC_POST_MEDIA（第一项为封面）",
            style = MaterialTheme.typography.titleSmall
        )
        // With canAdd false no add tile is drawn, even when fewer than nine items exist.
        dynamicPostMediaEditorRows(list.size, canAdd).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each cell keeps a 0.8 aspect ratio, and a null index marks the add tile.
                rowItems.forEach { index ->
                    Box(Modifier.weight(1f).aspectRatio(0.8f)) {
                        if (index == null) {
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .clickable(onClick = onAddClick),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Filled.Add, contentDescription = "添加图片或视频")
                            }
                        } else {
                            val item = list[index]
                            // The preview uses the first key that is not null, in this order:
                            // cover thumbnail, cover storage, thumbnail, storage.
                            val key = item.cover_thumbnail_key ?: item.cover_storage_key ?: item.thumbnail_key ?: item.storage_key
                            Column(Modifier.fillMaxSize()) {
                                Box(Modifier.fillMaxWidth().weight(1f)) {
                                    CachedAsyncImage(
                                        storageKey = key,
                                        remoteUrl = ImageUtils.buildFileUrl(baseUrl, key),
                                        category = FileCacheManager.Category.IMAGE,
                                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                                        contentScale = ContentScale.Crop
                                    )
                                    // Video items get a centred play icon over their preview.
                                    if (item.type == "video") Icon(Icons.Filled.PlayArrow, contentDescription = "视频", modifier = Modifier.align(Alignment.Center).size(30.dp), tint = Color.White)
                                    // The remove button passes this item's index to onRemove;
                                    // removing is left to the caller.
                                    Icon(Icons.Filled.Close, contentDescription = "移除", modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).background(Color.Black.copy(0.55f), RoundedCornerShape(11.dp)).clickable { onRemove(index) }.padding(4.dp), tint = Color.White)
                                    // Index 0 is labelled as the cover and its label can't be
                                    // clicked; any other item's label calls onSetCover with its
                                    // index.
                                    Text(
                                        text = if (index == 0) "封面" else "设为封面",
                                        modifier = Modifier.align(Alignment.BottomStart).padding(4.dp).background(Color.Black.copy(0.55f), RoundedCornerShape(4.dp)).clickable(enabled = index != 0) { onSetCover(index) }.padding(horizontal = 5.dp, vertical = 2.dp),
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    // The move buttons pass the item's index and a neighbouring
                                    // index to onMove, and they are disabled at the list's ends.
                                    IconButton(onClick = { onMove(index, index - 1) }, modifier = Modifier.size(28.dp), enabled = index > 0) { moveLeftIcon() }
                                    IconButton(onClick = { onMove(index, index + 1) }, modifier = Modifier.size(28.dp), enabled = index < list.lastIndex) { moveRightIcon() }
                                }
                            }
                        }
                    }
                }
                // Spacers fill the rest of a short row so each cell keeps a third of the width;
                // for example, a second row of [3,null] gets one spacer.
                repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

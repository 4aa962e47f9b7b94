package com.example.ppim.ui.screen

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.ppim.R
import com.example.ppim.ui.components.CachedAsyncImage
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.util.FileCacheManager

private val emojis = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😢", "😭", "😡",
    "👍", "👎", "👏", "🙏", "💪", "🎉", "❤️", "💔", "🔥", "🌹", "☕", "🍺"
)

/**
 * 聊天输入栏：待发图片/视频/文件预览、文字或按住说话、表情、附件与发送按钮，以及表情面板。
 * 群聊里输入以 @ 结尾时打开成员选择。
 */
@Composable
internal fun ChatInputBar(
    inputText: String,
    onInputTextChange: (String) -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
    onShowAttachmentSheet: () -> Unit,
    onToggleEmojiPanel: (Boolean) -> Unit,
    onHideEmojiPanel: () -> Unit,
    showEmojiPanel: Boolean,
    isVoiceMode: Boolean,
    isRecording: Boolean,
    recordingDuration: Int,
    isCancelZone: Boolean,
    onToggleVoiceMode: () -> Unit,
    onStartVoiceRecording: () -> Unit,
    onStopVoiceRecording: () -> Unit,
    onCancelVoiceRecording: () -> Unit,
    onUpdateCancelZone: (Boolean) -> Unit,
    onInsertEmoji: (String) -> Unit,
    pendingImageUris: List<Uri>,
    onRemoveImage: (Int) -> Unit,
    onCropImage: (Int) -> Unit,
    onAddImageClick: () -> Unit,
    pendingVideoCovers: List<Bitmap?>,
    onRemoveVideo: (Int) -> Unit,
    pendingFiles: List<PendingFile>,
    onRemoveFile: (Int) -> Unit,
    onShowMentionPicker: () -> Unit,
    isGroupChat: Boolean,
    pendingMentions: List<Pair<Int, String>>
) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
        Column(Modifier.fillMaxWidth()) {
            val hasPending = pendingImageUris.isNotEmpty() || pendingVideoCovers.isNotEmpty() || pendingFiles.isNotEmpty()
            if (hasPending) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(Dimensions.spaceS),
                    horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
                ) {
                    itemsIndexed(pendingImageUris) { i, uri ->
                        PendingTile(onRemove = { onRemoveImage(i) }, onClick = { onCropImage(i) }) {
                            CachedAsyncImage(null, uri.toString(), FileCacheManager.Category.IMAGE, Modifier.size(64.dp), ContentScale.Crop)
                            Icon(Icons.Default.Crop, null, tint = Color.White, modifier = Modifier.align(Alignment.BottomStart).size(16.dp))
                        }
                    }
                    itemsIndexed(pendingVideoCovers) { i, cover ->
                        PendingTile(onRemove = { onRemoveVideo(i) }) {
                            if (cover != null) Image(cover.asImageBitmap(), null, Modifier.size(64.dp), contentScale = ContentScale.Crop)
                            Icon(Icons.Default.PlayArrow, null, tint = Color.White, modifier = Modifier.align(Alignment.Center))
                        }
                    }
                    itemsIndexed(pendingFiles) { i, f ->
                        PendingTile(onRemove = { onRemoveFile(i) }) {
                            Column(Modifier.align(Alignment.Center).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.InsertDriveFile, null)
                                Text(f.displayName, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Dimensions.spaceXS, vertical = Dimensions.spaceXS),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onToggleVoiceMode) {
                    Icon(if (isVoiceMode) Icons.Default.Keyboard else Icons.Default.Mic, contentDescription = "语音")
                }
                if (isVoiceMode) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(Dimensions.cornerM))
                            .background(if (isCancelZone) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant)
                            .pointerInput(Unit) {
                                // 按下开始录音；上滑超过 80px 进入取消区；松开时按是否在取消区取消或发送
                                awaitEachGesture {
                                    val down = awaitFirstDown()
                                    onStartVoiceRecording()
                                    var cancel = false
                                    while (true) {
                                        val event = awaitPointerEvent()
                                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                        val nowCancel = down.position.y - change.position.y > 80f
                                        if (nowCancel != cancel) { cancel = nowCancel; onUpdateCancelZone(cancel) }
                                        if (!change.pressed) break
                                    }
                                    if (cancel) onCancelVoiceRecording() else onStopVoiceRecording()
                                    onUpdateCancelZone(false)
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            when {
                                !isRecording -> "按住 说话"
                                isCancelZone -> "松开手指，取消发送"
                                else -> "${recordingDuration}\" 松开发送，上滑取消"
                            }
                        )
                    }
                } else {
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { text ->
                            // 群聊中新输入的字符为 @ 时打开成员选择
                            if (isGroupChat && text.length == inputText.length + 1 && text.endsWith("@")) onShowMentionPicker()
                            onInputTextChange(text)
                        },
                        modifier = Modifier.weight(1f).testTag("chat_input"),
                        placeholder = { Text(stringResource(R.string.input_message_hint)) },
                        maxLines = 4,
                        visualTransformation = MentionVisualTransformation(pendingMentions)
                    )
                }
                IconButton(onClick = { onToggleEmojiPanel(!showEmojiPanel) }) {
                    Icon(Icons.Default.EmojiEmotions, contentDescription = "表情")
                }
                if (canSend && !isVoiceMode) {
                    IconButton(onClick = { onHideEmojiPanel(); onSend() }, modifier = Modifier.testTag("chat_send")) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", tint = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    IconButton(onClick = if (hasPending) onAddImageClick else onShowAttachmentSheet) {
                        Icon(Icons.Default.AddCircle, contentDescription = "附件")
                    }
                }
            }
            if (showEmojiPanel) {
                LazyVerticalGrid(columns = GridCells.Fixed(8), modifier = Modifier.fillMaxWidth().height(180.dp)) {
                    items(emojis) { e ->
                        Text(e, modifier = Modifier.clickable { onInsertEmoji(e) }.padding(Dimensions.spaceS))
                    }
                }
            }
        }
    }
}

@Composable
private fun PendingTile(onRemove: () -> Unit, onClick: (() -> Unit)? = null, content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit) {
    Box(
        Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(Dimensions.cornerS))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
    ) {
        content()
        Icon(
            Icons.Default.Close, contentDescription = "移除", tint = Color.White,
            modifier = Modifier.align(Alignment.TopEnd).size(18.dp).background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onRemove)
        )
    }
}

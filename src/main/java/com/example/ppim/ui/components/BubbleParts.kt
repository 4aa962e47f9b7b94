/*
 * Draws the body of each kind of chat bubble: a quoted-reply block, text with keyword highlight, a
 * media thumbnail grid, a file list with download state, a voice waveform, a contact card, a
 * system notice and a delivery-status icon. In bubbles the user sent, text and icons are white
 * through onBubble; other bubbles use theme colours. Images load through CachedAsyncImage, with
 * URLs built from ConfigManager's file domain and a storage key unless a URL is supplied. Clicks
 * are attached only when a handler is given, so bubbles without one show no ripple.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.util.DownloadState
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.ImageUtils
import com.example.ppim.util.MentionHelper
import com.example.ppim.util.MessageContentHelper

// 气泡内各类消息主体，由 BubbleContent 按类型选用

private fun onBubble(isMe: Boolean, other: Color): Color = if (isMe) Color.White else other

/** 引用区：被回复消息的发送者与摘要（snapshot 为 buildLocalQuotedSnapshot 的 JSON） */
@Composable
internal fun QuotedMessageBlock(snapshot: String, isMe: Boolean, configManager: ConfigManager, onClick: (() -> Unit)?) {
    // The snapshot is parsed once per distinct string. If parsing yields null, every field below
    // takes its default: an empty name, type 0, no thumbnail, and the label that quotedTypeLabel
    // gives for type 0.
    val obj = remember(snapshot) { MessageContentHelper.parseContent(snapshot) }
    // JSON null is filtered out first, because asString or asBoolean on a JsonNull would throw.
    val name = obj?.get("sender_name")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    val recalled = obj?.get("recalled")?.takeUnless { it.isJsonNull }?.asBoolean == true
    val type = obj?.get("msg_type")?.takeUnless { it.isJsonNull }?.asInt ?: 0
    val prefix = obj?.get("content_prefix")?.takeUnless { it.isJsonNull }?.asString
    // Text is chosen in this order: a fixed notice if the message was recalled, then content_text,
    // then a label built from msg_type and content_prefix.
    val text = if (recalled) "引用的消息已撤回"
    else obj?.get("content_text")?.takeUnless { it.isJsonNull }?.asString
        ?: MessageContentHelper.quotedTypeLabel(type, prefix)
    val thumbKey = obj?.get("thumbnail_key")?.takeUnless { it.isJsonNull }?.asString
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Dimensions.cornerS))
            .background(Color.Black.copy(alpha = 0.08f))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(Dimensions.spaceS),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight with fill = false lets the text take at most the space left over without
        // stretching, which keeps room for the thumbnail beside it.
        Column(Modifier.weight(1f, fill = false)) {
            Text(name, style = MaterialTheme.typography.labelMedium, color = onBubble(isMe, MaterialTheme.colorScheme.primary), maxLines = 1)
            Text(text, style = MaterialTheme.typography.bodySmall, color = onBubble(isMe, MaterialTheme.colorScheme.onSurfaceVariant), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // A recalled quote hides its thumbnail even when a key is present.
        if (!thumbKey.isNullOrBlank() && !recalled) {
            Spacer(Modifier.width(Dimensions.spaceS))
            CachedAsyncImage(
                storageKey = thumbKey,
                remoteUrl = ImageUtils.buildFileUrl(configManager.getFileDomain(), thumbKey),
                category = FileCacheManager.Category.IMAGE,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(Dimensions.cornerXS)),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/** 文本：@标记还原为可读文本，关键字高亮 */
@Composable
internal fun TextMessageContent(content: String, isMe: Boolean, highlightKeyword: String?, hasMentions: Boolean) {
    // Mention markup is cleaned only when the message is flagged as having mentions; otherwise the
    // raw content is shown.
    val text = if (hasMentions) MentionHelper.cleanText(content) else content
    val color = onBubble(isMe, MaterialTheme.colorScheme.onSurface)
    val highlight = MaterialTheme.colorScheme.tertiary
    // The highlight colour is one of the keys, so a theme change rebuilds the spans.
    val annotated = remember(text, highlightKeyword, highlight) {
        buildAnnotatedString {
            // A null or blank keyword skips the loop, and the whole text is appended once.
            val key = highlightKeyword?.takeIf { it.isNotBlank() }
            var start = 0
            // Matching ignores case, but each highlighted slice keeps the text's own casing. For
            // "Hello hello" and key "he", the loop appends "" and then "He" (start becomes 2),
            // then "llo " and "he" (start becomes 8), breaks at -1, and the tail appends "llo".
            // Because the key is not empty, start always moves forward and the loop ends.
            while (key != null) {
                val idx = text.indexOf(key, start, ignoreCase = true)
                if (idx < 0) break
                append(text.substring(start, idx))
                withStyle(SpanStyle(background = highlight.copy(alpha = 0.4f), fontWeight = FontWeight.SemiBold)) {
                    append(text.substring(idx, idx + key.length))
                }
                start = idx + key.length
            }
            append(text.substring(start))
        }
    }
    Text(annotated, color = color, style = MaterialTheme.typography.bodyLarge)
}

/** 图片/视频：每行最多三格的缩略图网格，可选说明文字 */
@Composable
internal fun MediaMessageContent(
    mediaItems: List<MediaItemData>,
    bubbleMaxWidth: Dp,
    description: String?,
    isMe: Boolean,
    configManager: ConfigManager,
    chatGifEnabled: Boolean,
    gifPageResumed: Boolean,
    gifMessageVisible: Boolean,
    gifMediaOverlayVisible: Boolean,
    mediaViewportBounds: Rect?,
    onMediaItemClick: ((Int) -> Unit)?,
    onMediaItemLongClick: (() -> Unit)?
) {
    // One item gives a single cell, two to four items give two per row, and five or more give
    // three per row; for example, five items become rows of 3 and 2. An empty list gives 2 and
    // then no rows at all.
    val perRow = if (mediaItems.size == 1) 1 else if (mediaItems.size <= 4) 2 else 3
    // A single item takes 75% of the bubble width, so 240dp gives 180dp. Otherwise the width left
    // after the gaps between cells is split evenly: for three per row and a gap g, each cell is
    // (240dp − 2g) / 3.
    val cell = if (perRow == 1) bubbleMaxWidth * 0.75f else (bubbleMaxWidth - Dimensions.spaceXS * (perRow - 1)) / perRow
    val domain = configManager.getFileDomain()
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)) {
        mediaItems.chunked(perRow).forEachIndexed { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)) {
                row.forEachIndexed { col, item ->
                    val index = rowIndex * perRow + col
                    // A video uses only its thumbnail key and never its storage key; an image
                    // falls back to its storage key when it has no thumbnail.
                    val key = if (item.type == "video") item.thumbnailKey else item.thumbnailKey ?: item.storageKey
                    val cellModifier = Modifier
                        .size(cell)
                        .clip(RoundedCornerShape(Dimensions.cornerS))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .combinedClickable(onClick = { onMediaItemClick?.invoke(index) }, onLongClick = onMediaItemLongClick)
                    Box(cellModifier, contentAlignment = Alignment.Center) {
                        // A supplied thumbnailUrl wins over a URL built from the domain and key.
                        val url = item.thumbnailUrl ?: ImageUtils.buildFileUrl(domain, key)
                        // The animated path needs the GIF flag, a GIF type or MIME, a storage key
                        // and a URL; if any is missing, the static image is used. An open media
                        // overlay is passed as not in the foreground.
                        if (chatGifEnabled && isChatGifMedia(item.type, item.mime) && item.storageKey != null && url != null) {
                            ChatGifImage(
                                storageKey = item.storageKey,
                                source = url,
                                isInViewport = gifMessageVisible,
                                isWindowFocused = gifPageResumed,
                                appForeground = !gifMediaOverlayVisible,
                                bubbleWindowBounds = mediaViewportBounds,
                                modifier = Modifier.size(cell)
                            )
                        } else {
                            CachedAsyncImage(
                                storageKey = key,
                                remoteUrl = url,
                                category = FileCacheManager.Category.IMAGE,
                                modifier = Modifier.size(cell),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // The play icon is drawn over the thumbnail only, so it does not change
                        // the size of the cell.
                        if (item.type == "video") {
                            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
                        }
                    }
                }
            }
        }
        // A description that is null or blank adds no line below the grid.
        if (!description.isNullOrBlank()) {
            Text(description, color = onBubble(isMe, MaterialTheme.colorScheme.onSurface), style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/** 文件：图标、文件名（多文件时逐行列出）、大小与下载进度 */
@Composable
internal fun FileMessageContent(
    fileName: String,
    allFileNames: List<String>,
    fileSize: String?,
    isMe: Boolean,
    downloadState: DownloadState,
    onFileClick: (() -> Unit)?
) {
    val color = onBubble(isMe, MaterialTheme.colorScheme.onSurface)
    Column(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .let { if (onFileClick != null) it.clickable(onClick = onFileClick) else it }
    ) {
        // An empty list falls back to the single fileName, so at least one row is always drawn.
        val names = allFileNames.ifEmpty { listOf(fileName) }
        names.forEachIndexed { index, name ->
            if (index > 0) HorizontalDivider(color = color.copy(alpha = 0.2f))
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = Dimensions.spaceXS)) {
                Icon(Icons.Default.InsertDriveFile, contentDescription = null, tint = color, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(Dimensions.spaceS))
                Column {
                    Text(name, color = color, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The size appears only under the first name, even when several files are
                    // listed.
                    if (index == 0 && fileSize != null) {
                        Text(fileSize, color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The progress value is read as a percentage, so 45 fills 0.45 of the bar. The Downloaded
        // state shows a label, and every other state adds nothing.
        when (downloadState) {
            is DownloadState.Downloading -> LinearProgressIndicator(
                progress = { downloadState.progress / 100f },
                modifier = Modifier.fillMaxWidth().padding(top = Dimensions.spaceXS)
            )
            is DownloadState.Downloaded -> Text("已下载", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
            else -> Unit
        }
    }
}

/** 语音：播放键、波形（按播放进度着色）与时长 */
@Composable
internal fun VoiceMessageContent(
    duration: Int,
    waveform: List<Float>,
    isMe: Boolean,
    isPlaying: Boolean,
    playProgress: Float,
    onPlayClick: () -> Unit
) {
    val color = onBubble(isMe, MaterialTheme.colorScheme.primary)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(onClick = onPlayClick)) {
        Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null, tint = color)
        Spacer(Modifier.width(Dimensions.spaceXS))
        // With no waveform data, 16 flat bars at level 0.4 are drawn.
        val bars = waveform.ifEmpty { List(16) { 0.4f } }
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            bars.forEachIndexed { i, level ->
                val played = isPlaying && i.toFloat() / bars.size < playProgress
                Box(
                    Modifier
                        .width(2.dp)
                        .height((4 + 20 * level.coerceIn(0f, 1f)).dp)
                        .background(if (played) color else color.copy(alpha = 0.5f))
                )
            }
        }
        Spacer(Modifier.width(Dimensions.spaceS))
        // Shows the duration number followed by a double-quote mark.
        Text("${duration}\"", color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 名片：头像、昵称与“个人名片”标签 */
@Composable
internal fun CardMessageContent(
    nickname: String,
    avatarUrl: String?,
    avatarKey: String?,
    configManager: ConfigManager,
    isMe: Boolean,
    onClick: (() -> Unit)?
) {
    val color = onBubble(isMe, MaterialTheme.colorScheme.onSurface)
    // The minimum width keeps the card from shrinking to fit a short nickname.
    Column(modifier = Modifier.widthIn(min = 180.dp).let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PPAvatar(avatarUrl = avatarUrl, name = nickname, size = Dimensions.avatarM, fileKey = avatarKey, configManager = configManager)
            Spacer(Modifier.width(Dimensions.spaceS))
            Text(nickname, color = color, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        HorizontalDivider(Modifier.padding(vertical = Dimensions.spaceXS), color = color.copy(alpha = 0.2f))
        Text("个人名片", color = color.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
    }
}

/** 系统通知：标题、正文与可选配图；level ≥ 2 用强调色 */
@Composable
internal fun SystemNotifMessageContent(
    title: String?,
    content: String?,
    level: Int,
    imageUrl: String?,
    imageKey: String?,
    isMe: Boolean,
    configManager: ConfigManager,
    onImageClick: (() -> Unit)?
) {
    // A level of 2 or more uses the error colour for the title, whatever the sender, while the
    // body keeps the normal bubble colour.
    val titleColor = if (level >= 2) MaterialTheme.colorScheme.error else onBubble(isMe, MaterialTheme.colorScheme.onSurface)
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS), modifier = Modifier.widthIn(max = 260.dp)) {
        if (!title.isNullOrBlank()) Text(title, color = titleColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
        if (!content.isNullOrBlank()) Text(content, color = onBubble(isMe, MaterialTheme.colorScheme.onSurface), style = MaterialTheme.typography.bodyMedium)
        // The image is shown when either a key or a URL is present; a given URL wins, and
        // otherwise one is built from the key.
        if (!imageKey.isNullOrBlank() || !imageUrl.isNullOrBlank()) {
            CachedAsyncImage(
                storageKey = imageKey,
                remoteUrl = imageUrl ?: ImageUtils.buildFileUrl(configManager.getFileDomain(), imageKey),
                category = FileCacheManager.Category.IMAGE,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Dimensions.cornerS))
                    .let { if (onImageClick != null) it.clickable(onClick = onImageClick) else it },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

/** 发送状态：发送中为时钟，已送达单勾，已读双勾 */
@Composable
internal fun MessageStatusIcon(status: MessageStatus) {
    // Used as an expression, this when has to cover every status, so a new MessageStatus value
    // needs its own icon here.
    val icon = when (status) {
        MessageStatus.Sending -> Icons.Default.Schedule
        MessageStatus.Delivered -> Icons.Default.Done
        MessageStatus.Read -> Icons.Default.DoneAll
        MessageStatus.Failed -> Icons.Default.Warning
    }
    // The status name doubles as the accessibility description; the tint is a fixed translucent
    // white in every bubble.
    Icon(icon, contentDescription = status.name, tint = Color.White.copy(alpha = 0.7f), modifier = Modifier.size(14.dp))
}

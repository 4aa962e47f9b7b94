/*
 * Builds the inside of one chat bubble, top to bottom: an optional quoted-reply block, a body
 * chosen by the message type, and a footer row with the time and the send status. The caller
 * passes every field for every type, and each branch of the when reads only the fields for its own
 * type. Callbacks are handed on unchanged, except the voice tap, which is wrapped. The footer is
 * drawn only when it has something to show.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.util.DownloadState

/** 气泡内容：引用区、按类型显示的消息主体、时间与发送状态 */
@Composable
internal fun BubbleContent(
    messageType: MessageType,
    content: String,
    time: String,
    status: MessageStatus?,
    isMe: Boolean,
    configManager: ConfigManager,
    bubbleMaxWidth: Dp,
    hasMentions: Boolean,
    isVoicePlaying: Boolean,
    voicePlayProgress: Float,
    voiceDuration: Int,
    voiceWaveform: List<Float>,
    isCallMissed: Boolean,
    callMessageType: Int,
    mediaItems: List<MediaItemData>,
    mediaCaption: String?,
    chatGifEnabled: Boolean,
    gifPageResumed: Boolean,
    gifMessageVisible: Boolean,
    gifMediaOverlayVisible: Boolean,
    mediaViewportBounds: Rect?,
    fileName: String?,
    allFileNames: List<String>,
    fileDownloadState: DownloadState,
    cardNickname: String?,
    cardAvatarUrl: String?,
    cardAvatarKey: String?,
    systemNotifTitle: String?,
    systemNotifContent: String?,
    systemNotifLevel: Int,
    systemNotifImageUrl: String?,
    systemNotifImageKey: String?,
    highlightKeyword: String?,
    quotedSnapshot: String?,
    onQuoteTap: (() -> Unit)?,
    onMediaItemClick: ((Int) -> Unit)?, // 媒体项点击回调（传递索引）
    onMediaItemLongClick: (() -> Unit)?, // 媒体项长按回调
    onVoicePlayClick: (() -> Unit)?, // 语音播放/暂停点击回调
    onFileClick: (() -> Unit)?, // 文件点击回调
    onCardClick: (() -> Unit)?, // 名片点击回调
    onSystemNotifImageClick: (() -> Unit)? // 系统通知图片点击回调
) {
    // The padding applies on every side, so the media branch below subtracts twice this value to
    // get its usable width.
    Column(
        modifier = Modifier
            .padding(Dimensions.messageBubblePadding),
        verticalArrangement = Arrangement.Top, // 垂直顶部对齐
        horizontalAlignment = Alignment.Start // 水平起始对齐
    ) {
        // 引用回复区
        if (quotedSnapshot != null) {
            // Shown whenever quotedSnapshot is non-null, even if it is empty. onQuoteTap may be
            // null.
            QuotedMessageBlock(
                snapshot = quotedSnapshot,
                isMe = isMe,
                configManager = configManager,
                onClick = onQuoteTap
            )
            // Separates the quote from the body. It sits inside the if, so a bubble with no quote
            // has no leading gap.
            Spacer(modifier = Modifier.height(Dimensions.spaceXS))
        }
        
        // 根据消息类型显示不同的内容
        when (messageType) {
            MessageType.Text -> TextMessageContent(
                content = content,
                isMe = isMe,
                highlightKeyword = highlightKeyword,
                hasMentions = hasMentions
            )
            // The width passed is the bubble's maximum minus the padding on both sides. For
            // example, with a bubbleMaxWidth of 280dp and a padding of 10dp, media items get
            // 260dp.
            MessageType.Media -> MediaMessageContent(
                mediaItems = mediaItems,
                bubbleMaxWidth = bubbleMaxWidth - Dimensions.messageBubblePadding * 2,
                description = mediaCaption,
                isMe = isMe,
                configManager = configManager,
                chatGifEnabled = chatGifEnabled,
                gifPageResumed = gifPageResumed,
                gifMessageVisible = gifMessageVisible,
                gifMediaOverlayVisible = gifMediaOverlayVisible,
                mediaViewportBounds = mediaViewportBounds,
                onMediaItemClick = onMediaItemClick,
                onMediaItemLongClick = onMediaItemLongClick
            )
            // For file messages, content carries the size text, and a blank size becomes null. A
            // null fileName falls back to a fixed placeholder label.
            MessageType.File -> FileMessageContent(
                fileName = fileName ?: "未知文件",
                allFileNames = allFileNames,
                fileSize = content.ifBlank { null },
                isMe = isMe,
                downloadState = fileDownloadState,
                onFileClick = onFileClick,
            )
            // The wrapping lambda is never null, so the voice content always receives a handler.
            // When onVoicePlayClick is null, a tap does nothing.
            MessageType.Voice -> VoiceMessageContent(
                duration = voiceDuration,
                waveform = voiceWaveform,
                isMe = isMe,
                isPlaying = isVoicePlaying,
                playProgress = voicePlayProgress,
                onPlayClick = { onVoicePlayClick?.invoke() }
            )
            MessageType.Card -> CardMessageContent(
                nickname = cardNickname ?: "未知用户",
                avatarUrl = cardAvatarUrl,
                avatarKey = cardAvatarKey,
                configManager = configManager,
                isMe = isMe,
                onClick = onCardClick
            )
            // For call messages, content is the text shown. A missed call turns on the accent, and
            // isMe selects the on-dark styling.
            MessageType.Call -> CallMessageContent(
                text = content,
                callType = callMessageType,
                accent = isCallMissed,
                onDark = isMe
            )
            // All nullable notification fields are passed through as they are, with no fallbacks,
            // unlike the file and card branches.
            MessageType.SystemNotif -> SystemNotifMessageContent(
                title = systemNotifTitle,
                content = systemNotifContent,
                level = systemNotifLevel,
                imageUrl = systemNotifImageUrl,
                imageKey = systemNotifImageKey,
                isMe = isMe,
                configManager = configManager,
                onImageClick = onSystemNotifImageClick
            )
        }
        
        // 仅在有时间或需要显示状态时显示
        if (!time.isBlank() || (isMe && status != null && status != MessageStatus.Failed)) {
            // The footer appears if the time is non-blank, or if the message is the user's own
            // with a status that is present and not Failed. For example, an own message with a
            // blank time and a Failed status gets neither this spacer nor the row.
            Spacer(modifier = Modifier.height(Dimensions.spaceXS))
            
            // Aligned to the end of the Column, so the time and status sit at the trailing edge
            // for both sides of the conversation.
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                // 时间
                if (!time.isBlank()) {
                    // Own messages use translucent white. Others use the theme's onSurfaceVariant
                    // color.
                    Text(
                        text = time,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isMe) Color.White.copy(alpha = 0.7f)
                                else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                
                // 发送中或已发送的状态勾勾（失败状态不在气泡内显示）
                if (isMe && status != null && status != MessageStatus.Failed) {
                    // This repeats the footer's status test. When the time is blank, the row holds
                    // only this icon, and a Failed status never draws an icon inside the bubble.
                    MessageStatusIcon(status = status)
                }
            }
        }
    }
}

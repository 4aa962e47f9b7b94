/*
 * Wraps a chat message in a colored, shaped, width-capped box. Every message field goes, as is or
 * renamed, to BubbleContent, which draws the body. The bubble itself handles only the whole-bubble
 * tap and long press; the quote, media, voice, file, card and notice callbacks pass straight
 * through. No state is kept, so playback, download and GIF visibility flags must come from the
 * caller on each recomposition.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.util.DownloadState

/**
 * 消息气泡：自己的消息用主色、右侧圆角形状，他人的用表面色；内容交给 BubbleContent。
 * 宽度上限为屏幕宽度乘 Dimensions.MessageBubbleMaxWidthRatio。
 */
@Composable
fun PPMessageBubble(
    isSelf: Boolean,
    content: String,
    messageType: MessageType,
    configManager: ConfigManager,
    modifier: Modifier = Modifier,
    time: String = "",
    status: MessageStatus? = null,
    hasMentions: Boolean = false,
    highlightKeyword: String? = null,
    quotedSnapshot: String? = null,
    mediaItems: List<MediaItemData> = emptyList(),
    mediaCaption: String? = null,
    fileName: String? = null,
    allFileNames: List<String> = emptyList(),
    fileDownloadState: DownloadState = DownloadState.NotDownloaded,
    voiceDurationSec: Int = 0,
    voiceWaveform: List<Float> = emptyList(),
    isVoicePlaying: Boolean = false,
    voicePlayProgress: Float = 0f,
    isCallMissed: Boolean = false,
    callMessageType: Int = 0,
    nickname: String? = null,
    cardAvatarUrl: String? = null,
    avatarStorageKey: String? = null,
    notifTitle: String? = null,
    notifBody: String? = null,
    notifLevel: Int = 0,
    notifImageUrl: String? = null,
    notifImageKey: String? = null,
    chatGifEnabled: Boolean = false,
    gifPageResumed: Boolean = true,
    gifMessageVisible: Boolean = true,
    gifMediaOverlayVisible: Boolean = false,
    mediaViewportBounds: Rect? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onQuoteTap: (() -> Unit)? = null,
    onMediaItemClick: ((Int) -> Unit)? = null,
    onVoicePlayClick: (() -> Unit)? = null,
    onFileClick: (() -> Unit)? = null,
    onCardClick: (() -> Unit)? = null,
    onSystemNotifImageClick: (() -> Unit)? = null
) {
    // Multiplies screenWidthDp by the ratio and turns the result into dp. Because this reads
    // LocalConfiguration, it is recomputed when the configuration changes, as on rotation.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * Dimensions.MessageBubbleMaxWidthRatio).dp
    // Own messages use primary and others surfaceVariant. The shape below follows the same isSelf
    // switch.
    val color = if (isSelf) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    // clip comes before background and combinedClickable, so both the fill and the press ripple
    // stay inside the bubble shape. onClick is wrapped, so a click handler is always installed and
    // does nothing when onClick is null. A null onLongClick is passed through as is.
    Box(
        modifier = modifier
            .widthIn(max = maxWidth)
            .clip(if (isSelf) PPIMShapes.MessageBubbleMe else PPIMShapes.MessageBubbleOther)
            .background(color)
            .combinedClickable(onClick = { onClick?.invoke() }, onLongClick = onLongClick)
    ) {
        // bubbleMaxWidth gets the same cap so the content can size itself to it. Several names
        // change on the way: isSelf becomes isMe and voiceDurationSec becomes voiceDuration.
        // nickname and avatarStorageKey become cardNickname and cardAvatarKey, and the notif
        // fields become systemNotif fields. onLongClick also serves as onMediaItemLongClick, so a
        // long press on media acts like one on the bubble.
        BubbleContent(
            messageType = messageType,
            content = content,
            time = time,
            status = status,
            isMe = isSelf,
            configManager = configManager,
            bubbleMaxWidth = maxWidth,
            hasMentions = hasMentions,
            isVoicePlaying = isVoicePlaying,
            voicePlayProgress = voicePlayProgress,
            voiceDuration = voiceDurationSec,
            voiceWaveform = voiceWaveform,
            isCallMissed = isCallMissed,
            callMessageType = callMessageType,
            mediaItems = mediaItems,
            mediaCaption = mediaCaption,
            chatGifEnabled = chatGifEnabled,
            gifPageResumed = gifPageResumed,
            gifMessageVisible = gifMessageVisible,
            gifMediaOverlayVisible = gifMediaOverlayVisible,
            mediaViewportBounds = mediaViewportBounds,
            fileName = fileName,
            allFileNames = allFileNames,
            fileDownloadState = fileDownloadState,
            cardNickname = nickname,
            cardAvatarUrl = cardAvatarUrl,
            cardAvatarKey = avatarStorageKey,
            systemNotifTitle = notifTitle,
            systemNotifContent = notifBody,
            systemNotifLevel = notifLevel,
            systemNotifImageUrl = notifImageUrl,
            systemNotifImageKey = notifImageKey,
            highlightKeyword = highlightKeyword,
            quotedSnapshot = quotedSnapshot,
            onQuoteTap = onQuoteTap,
            onMediaItemClick = onMediaItemClick,
            onMediaItemLongClick = onLongClick,
            onVoicePlayClick = onVoicePlayClick,
            onFileClick = onFileClick,
            onCardClick = onCardClick,
            onSystemNotifImageClick = onSystemNotifImageClick
        )
    }
}

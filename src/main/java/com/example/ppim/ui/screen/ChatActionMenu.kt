/*
 * Builds the long-press action menu for one chat message: a dimmed full-screen scrim that
 * dismisses on tap, plus a horizontally scrolling popup of icon-and-label actions placed above or
 * below the message's bounds. MessageActionMenu works out which actions apply from the message
 * type, sender, conversation type, chat role and whether the message has non-blank text, then
 * draws each action through PopupMenuItem. isMessageReportable is a public top-level rule that the
 * menu uses to decide whether Report appears. Each action only calls the caller's callback; the
 * menu never dismisses itself after an action.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.example.ppim.data.local.entity.MessageEntity
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * When rect is null only the scrim is drawn, so a tap still dismisses but no actions appear;
 * onFavorite defaults to a no-op.
 */
@Composable
fun MessageActionMenu(
    message: MessageEntity,
    isPinned: Boolean,
    convType: Int,
    chatRole: Int,
    rect: IntRect?,
    onDismiss: () -> Unit,
    onRecall: () -> Unit,
    onCopy: () -> Unit,
    onForward: () -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onDetails: () -> Unit,
    onReport: () -> Unit,
    onFavorite: () -> Unit = {}
) {
    val density = LocalDensity.current
    val config = LocalConfiguration.current
    val margin = 8.dp

    // JSON content carries its text in "caption" for types 1 and 2, otherwise in "text"
    val hasTextContent = when {
        // Type 0 counts as text without inspecting content, even if the content is blank.
        message.type == 0 -> true
        else -> try {
            // Content not starting with "{" is checked as plain text; malformed JSON, or a field
            // that asString cannot read, lands in the catch and hides Copy.
            if (message.content.startsWith("{")) {
                val json = Gson().fromJson(message.content, JsonObject::class.java)
                // A missing field gives null, which isNullOrBlank treats as no text.
                val display = json?.get(if (message.type != 1 && message.type != 2) "text" else "caption")?.asString
                !display.isNullOrBlank()
            } else {
                message.content.isNotBlank()
            }
        } catch (e: Exception) { false }
    }
    // Copy stays hidden for types 4 and 5 even when text exists.
    val showCopy = hasTextContent && message.type != 5 && message.type != 4
    // Recall is allowed on one's own messages, or in convType 1 when chatRole is at least 1; the
    // menu also drops it for type 4.
    val showRecall = message.isFromMe || (convType == 1 && chatRole >= 1)
    val showForward = message.type != 5 && message.type != 4
    val showFavorite = message.type != 4 && message.type != 6
    val showReport = isMessageReportable(message, convType)

    // The scrim is composed before the popup, so it sits underneath the menu; a null indication
    // means taps on it show no ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
    )

    if (rect != null) {
        // 56.dp is the assumed menu height. At density 2.75 this is 154 px and the margin is 22
        // px. With rect.top 300, which is more than 176, finalY is 300 - 154 - 22 = 124. With
        // rect.top 100 the menu goes to rect.bottom + 22.
        val menuHeightPx = with(density) { 56.dp.toPx() }.toInt()
        val marginPx = with(density) { margin.toPx() }.toInt()
        // Place the menu above the message when there is room, otherwise below it
        val finalY =
            if (rect.top > (marginPx + menuHeightPx)) rect.top - menuHeightPx - marginPx
            else rect.bottom + marginPx
        // Caps the width at the screen width minus 16dp, leaving 8dp on each side; extra items
        // scroll horizontally.
        val maxMenuW = config.screenWidthDp.dp - 16.dp
        // TopCenter with an x offset of 0 centres the menu horizontally whatever the message's x
        // position; focusable lets a back press or an outside touch reach onDismissRequest.
        Popup(
            alignment = Alignment.TopCenter,
            offset = IntOffset(0, finalY),
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true)
        ) {
            Surface(modifier = Modifier.widthIn(max = maxMenuW), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 12.dp) {
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (showCopy) PopupMenuItem(Icons.Filled.ContentCopy, "复制", onCopy)
                    if (message.type != 4) PopupMenuItem(Icons.AutoMirrored.Filled.Reply, "回复", onReply)
                    if (showForward) PopupMenuItem(Icons.AutoMirrored.Filled.Forward, "转发", onForward)
                    if (showRecall && message.type != 4) PopupMenuItem(Icons.AutoMirrored.Filled.Undo, "撤回", onRecall)
                    if (showFavorite) PopupMenuItem(Icons.Filled.Star, "收藏", onFavorite)
                    // The label follows isPinned, but both states call the same onPin.
                    if (message.type != 5 && message.type != 4) PopupMenuItem(Icons.Filled.PushPin, if (isPinned) "取消置顶" else "置顶", onPin)
                    if (showReport) PopupMenuItem(Icons.Filled.Report, "举报", onReport, isError = true)
                    // Details and Delete are shown for every message type.
                    PopupMenuItem(Icons.Filled.Info, "详情", onDetails)
                    PopupMenuItem(Icons.Filled.Delete, "删除", onDelete, isError = true)
                }
            }
        }
    }
}
/**
 * A message is reportable only when convType is 0 or 1, it is not from me, its type is not 6 or
 * 100, and its id parses as a positive Long: "42" passes, while "0", "-3" or a non-numeric id
 * fail.
 */
fun isMessageReportable(message: MessageEntity, convType: Int): Boolean {
    if (convType < 0 || convType >= 2) return false
    if (message.isFromMe) return false
    if (message.type == 6 || message.type == 100) return false
    val id = message.id.toLongOrNull() ?: return false
    return id > 0
}

@Composable
private fun PopupMenuItem(icon: ImageVector, text: String, onClick: () -> Unit, isError: Boolean = false) {
    val contentColor = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // Clickable comes before padding, so the padded area also takes taps; no ripple is drawn.
    Column(modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(imageVector = icon, contentDescription = text, tint = contentColor, modifier = Modifier.size(20.dp))
        Spacer(Modifier.height(2.dp))
        Text(text = text, color = contentColor, style = MaterialTheme.typography.labelSmall)
    }
}

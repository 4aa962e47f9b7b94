/*
 * Draws a full-width strip in the surfaceVariant color that names the person being replied to
 * above a one-line excerpt, with a close button that calls onCancelReply. It holds no state of its
 * own; the caller decides when to show or remove it.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.example.ppim.ui.theme.Dimensions

/** 输入栏上方的回复预览：被回复者、消息摘要与取消按钮 */
@Composable
fun ReplyPreviewBar(senderName: String, previewText: String, onCancelReply: () -> Unit) {
    // Padding is added only at the start; the close button's own touch area sits against the end
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(start = Dimensions.pagePaddingHorizontal),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width left over after the button, so long text is cut
        // short instead of pushing the button out.
        Column(Modifier.weight(1f)) {
            Text("回复 $senderName", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(previewText, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onCancelReply) { Icon(Icons.Default.Close, contentDescription = "取消回复") }
    }
}

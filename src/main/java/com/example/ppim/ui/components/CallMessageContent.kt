/*
 * Draws a call-record message as one row: a call icon, then the message text, both tinted with the
 * same colour chosen from the accent and dark-background flags.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CallMessageContent(
    text: String,
    callType: Int,
    accent: Boolean,
    onDark: Boolean,
) {
    // Branch order sets the priority: accent wins even when onDark is also true and gives red.
    // With neither flag set, the theme's onSurface colour applies.
    val color = when {
        accent -> Color(0xFFE53935)
        onDark -> Color.White
        else -> MaterialTheme.colorScheme.onSurface
    }
    Row(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // callType 1 picks the video-camera icon, and every other value falls back to the phone
        // icon. The null contentDescription leaves screen readers with only the text beside it.
        Icon(
            imageVector = if (callType == 1) Icons.Outlined.Videocam else Icons.Outlined.Call,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = color,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

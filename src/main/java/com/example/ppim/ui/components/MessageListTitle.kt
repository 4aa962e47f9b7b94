/*
 * Renders the message tab's title, with a status line under it that follows the app's connection
 * state. MessageListTitle collects appStatus from the injected NetworkStatusViewModel as Compose
 * state and passes it to MessageListTitleContent. The content function depends only on the status
 * value, so it can be shown without a view model. READY shows the title alone, DISCONNECTED adds
 * an offline icon, and any other status adds a spinner with a retry message.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.AppStatus
import com.example.ppim.ui.viewmodel.NetworkStatusViewModel

/**
 * Title bar for the message tab.  Shows "消息" normally; a status line
 * whenever the app status is not READY.
 */
@Composable
fun MessageListTitle(
    model: NetworkStatusViewModel = hiltViewModel()
) {
    // collectAsState keeps this composable subscribed while it is in composition, so each new
    // status value recomposes the title.
    val status by model.appStatus.collectAsState()
    MessageListTitleContent(status)
}

@Composable
fun MessageListTitleContent(status: AppStatus) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        Text(
            text = "消息",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )

        // Only READY leaves the title alone; every other status adds the row below, spaced 1.dp
        // from the title.
        if (status != AppStatus.READY) {
            // A surface luminance below 0.5 counts as a dark theme and selects the first colour of
            // each pair below.
            val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
            // DISCONNECTED has its own colour pair; ANOMALY, SYNC_ISSUE and any other non-READY
            // status share the second pair.
            val statusColor = when (status) {
                AppStatus.DISCONNECTED -> Color(if (isDark) 0xFFFF918C else 0xFFC73532)
                else                   -> Color(if (isDark) 0xFFF4BF67 else 0xFF936100)
            }
            Row(
                modifier = Modifier.semantics {
                    // A polite live region lets accessibility services announce the status text
                    // when it changes, without cutting off current speech.
                    liveRegion = LiveRegionMode.Polite
                },
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon has no content description because the text beside it already states
                // the status.
                if (status == AppStatus.DISCONNECTED) {
                    Icon(
                        imageVector = Icons.Default.WifiOff,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = statusColor
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = statusColor,
                        strokeWidth = 1.5.dp
                    )
                }
                Text(
                    text = when (status) {
                        AppStatus.ANOMALY    -> "连接异常，正在重试…"
                        // Any other status, DISCONNECTED included, falls through to the
                        // network-unavailable text.
                        AppStatus.SYNC_ISSUE -> "同步异常，正在重试…"
                        else                 -> "网络不可用"
                    },
                    color = statusColor,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

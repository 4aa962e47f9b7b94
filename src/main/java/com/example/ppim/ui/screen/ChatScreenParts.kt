/*
 * Defines a record pairing a local file with the name shown for it, and a status strip driven by
 * MessageQueryState. The strip composes nothing for READY or LOADING. FAILED gets an
 * error-coloured bar with a retry button. Any other state gets a neutral bar with a reloading
 * notice.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.ppim.R
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.MessageQueryState
import java.io.File

/** 待发送的文件：本地副本与显示名 */
data class PendingFile(val file: File, val displayName: String)

/** 消息查询状态条：READY 与 LOADING 不显示；重试中显示提示；失败时带重试按钮 */
@Composable
internal fun MessageQueryStatus(queryState: MessageQueryState, onRetry: () -> Unit) {
    /**
     * Returning before the Row means these two states take up no layout space at all.
     */
    if (queryState == MessageQueryState.READY || queryState == MessageQueryState.LOADING) return
    /**
     * Computed once, this flag picks the background colour, the message text and whether the
     * button appears.
     */
    val failed = queryState == MessageQueryState.FAILED
    /**
     * SpaceBetween pushes the text to the start and the retry button, when present, to the end.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (failed) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = Dimensions.pagePaddingHorizontal),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            stringResource(if (failed) R.string.chat_messages_load_failed else R.string.chat_messages_reloading),
            style = MaterialTheme.typography.bodySmall
        )
        // The button calls onRetry directly and keeps no state of its own.
        if (failed) TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
    }
}

/*
 * Renders the chip's display name on one line and cuts off anything longer with an ellipsis.
 */
package com.example.ppim.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * 选中会话 chip 的 label Composable。
 */
@Composable
internal fun ChipLabel(chipDisplayName: String) {
    Text(
        text = chipDisplayName,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

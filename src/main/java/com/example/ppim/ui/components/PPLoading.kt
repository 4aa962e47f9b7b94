/*
 * Provides three stateless spinners for different places. The first is a full-width padded row for
 * inline loading, and the second fills its space and centers for whole screens. The third is a
 * fixed avatarL-sized white ring that can show determinate progress, clamped to 0..1, with
 * optional percentage text.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.ppim.ui.theme.Dimensions

/** 加载指示器：整行居中的转圈 */
@Composable
fun PPLoadingIndicator(modifier: Modifier = Modifier) {
    // fillMaxWidth with spaceL padding centers the iconL spinner across the row, while the height
    // is only the spinner plus padding.
    Box(
        modifier = modifier.fillMaxWidth().padding(Dimensions.spaceL),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(Dimensions.iconL), strokeWidth = Dimensions.borderThick)
    }
}

/** 加载状态：占满可用空间、居中的转圈 */
@Composable
fun PPLoadingState(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * 圆形进度：progress 为 null 或 indeterminate 时无限转圈，
 * 否则按 progress（0..1）画进度，showPercentage 时中间显示百分比。用在深色的媒体查看页上，故为白色。
 */
@Composable
fun PPCircularProgress(
    progress: Float?,
    modifier: Modifier = Modifier,
    indeterminate: Boolean = false,
    showPercentage: Boolean = false
) {
    Box(modifier = modifier.size(Dimensions.avatarL), contentAlignment = Alignment.Center) {
        // indeterminate wins even when progress is given, so callers can switch to spinning
        // without clearing progress.
        if (indeterminate || progress == null) {
            CircularProgressIndicator(color = Color.White, strokeWidth = Dimensions.borderThick)
        } else {
            // Clamped, so out-of-range input draws a full or empty ring rather than overshooting.
            CircularProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                color = Color.White,
                strokeWidth = Dimensions.borderThick
            )
            if (showPercentage) {
                // The percent is truncated, not rounded: 0.456 gives 45%, 0.999 gives 99%, 1.3
                // gives 100% and -0.2 gives 0%.
                Text(
                    "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White
                )
            }
        }
    }
}

/*
 * Draws a tappable column with the caller's icon above a small Arctic label, on white at 12% alpha
 * for use over dark backgrounds. GlassButtonSize only sets the vertical padding inside the
 * tappable area.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.theme.Arctic
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes

/** 毛玻璃按钮里图标的尺寸 */
val GlassButtonIconSize = 22.dp

/** 毛玻璃按钮的大小：内边距 */
enum class GlassButtonSize(val padding: Dp) { Medium(10.dp) }

/** 深色背景上的半透明按钮：图标在上、文字在下 */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    label: String,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    size: GlassButtonSize = GlassButtonSize.Medium
) {
    // Order matters: the horizontal padding sits outside the clip and tint as a gap between
    // buttons, clickable sits inside the clip so its ripple is rounded, and size.padding lies
    // inside the touch area.
    Column(
        modifier = modifier
            .padding(horizontal = Dimensions.spaceXS)
            .clip(PPIMShapes.SmallButton)
            .background(Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(vertical = size.padding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
    ) {
        // The icon is drawn as given, so its size comes from the caller.
        icon()
        Text(label, style = MaterialTheme.typography.labelSmall, color = Arctic)
    }
}

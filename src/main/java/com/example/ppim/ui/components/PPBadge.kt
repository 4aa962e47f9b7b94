/*
 * Draws a pill-shaped count badge whose colour is chosen by type; Unread is the only type and maps
 * to UnreadRed.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.theme.UnreadRed

/** 徽标类型 */
enum class PPBadgeType { Unread }

/** 数字徽标：count 为 0 时不显示，超过 99 显示 99+ */
@Composable
fun PPBadge(
    count: Int,
    modifier: Modifier = Modifier,
    type: PPBadgeType = PPBadgeType.Unread
) {
    // Zero and negative counts emit no layout at all, so the space the badge takes appears only
    // when count becomes positive.
    if (count <= 0) return
    val color = when (type) {
        PPBadgeType.Unread -> UnreadRed
    }
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = Dimensions.badgeMinWidth, minHeight = Dimensions.badgeHeight)
            .background(color, PPIMShapes.Chip)
            .padding(horizontal = Dimensions.spaceXS),
        contentAlignment = Alignment.Center
    ) {
        // 99 shows "99" and 100 shows "99+"; defaultMinSize keeps a single digit from shrinking
        // the badge below badgeMinWidth.
        Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 11.sp)
    }
}

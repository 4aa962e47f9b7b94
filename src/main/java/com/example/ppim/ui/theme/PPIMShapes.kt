/*
 * Holds named rounded-corner shapes for the app's components. Start and end corners swap sides in
 * right-to-left layouts.
 */
package com.example.ppim.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// ============= PPIM UI 设计规范 - 圆角规则 =============
object PPIMShapes {
    // 消息气泡
    val MessageBubbleMe = RoundedCornerShape(
        topStart = 12.dp, topEnd = 4.dp,
        bottomStart = 12.dp, bottomEnd = 12.dp
    )
    /**
     * This mirrors MessageBubbleMe: the 4 dp corner sits at topStart here and at topEnd there,
     * which marks the sender's side.
     */
    val MessageBubbleOther = RoundedCornerShape(
        topStart = 4.dp, topEnd = 12.dp,
        bottomStart = 12.dp, bottomEnd = 12.dp
    )

    // 表单
    val InputField = RoundedCornerShape(12.dp)
    val Button = RoundedCornerShape(12.dp)
    val SmallButton = RoundedCornerShape(8.dp)

    // 卡片
    val Card = RoundedCornerShape(12.dp)
    val Dialog = RoundedCornerShape(16.dp)
    /**
     * The bottom corners are square, so only the top edge of the sheet is rounded.
     */
    val BottomSheet = RoundedCornerShape(
        topStart = 16.dp, topEnd = 16.dp,
        bottomStart = 0.dp, bottomEnd = 0.dp
    )

    // 头像
    val AvatarCircle = RoundedCornerShape(50)

    // 标签
    val Chip = RoundedCornerShape(999.dp)
}

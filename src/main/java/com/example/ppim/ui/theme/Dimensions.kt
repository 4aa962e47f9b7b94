package com.example.ppim.ui.theme

import androidx.compose.ui.unit.dp

// ============= PPIM UI 设计规范 - 间距、尺寸、阴影等规则 =============
object Dimensions {
    // 间距
    val SpaceXS = 4.dp
    /**
     * Spacing steps are all multiples of 4dp.
     */
    val SpaceS = 8.dp
    val SpaceM = 16.dp
    val SpaceL = 24.dp
    val SpaceXL = 32.dp
    val SpaceXXL = 48.dp

    // 组件尺寸
    val ButtonHeightSmall = 32.dp
    val ButtonHeightDefault = 48.dp
    val ButtonHeightLarge = 56.dp
    /**
     * Same 56dp as ButtonHeightLarge and TopBarHeight, but each is set independently.
     */
    val InputFieldHeight = 56.dp
    val ListItemHeight = 72.dp

    // 导航栏
    val TopBarHeight = 56.dp
    val BottomBarHeight = 56.dp

    // 头像尺寸
    val AvatarXS = 24.dp
    val AvatarS = 28.dp
    val AvatarM = 40.dp
    val AvatarL = 48.dp
    val AvatarXL = 64.dp
    val AvatarXXL = 96.dp

    // 图标
    val IconS = 16.dp
    val IconM = 24.dp
    val IconL = 32.dp

    // 状态指示
    val OnlineIndicator = 8.dp
    val BadgeSmall = 6.dp
    /**
     * Equal to BadgeHeight, so a badge at minimum width is 18 by 18 dp.
     */
    val BadgeMinWidth = 18.dp
    val BadgeHeight = 18.dp

    // 消息气泡
    val MessageBubblePadding = 12.dp
    // 消息气泡最大宽度占屏幕宽度的比例
    const val MessageBubbleMaxWidthRatio = 0.75f

    // 分割线
    val BorderThin = 0.5.dp
    val BorderDefault = 1.dp
    val BorderThick = 2.dp

    // 阴影
    val ElevationSmall = 2.dp
    val ElevationDefault = 4.dp
    val ElevationLarge = 8.dp

    // 页面内边距
    val PagePaddingHorizontal = 16.dp
    val PagePaddingVertical = 16.dp

    // 触摸目标最小尺寸
    val MinTouchTarget = 48.dp

    // 圆角
    val CornerXS = 4.dp
    /**
     * PPIMShapes and Shapes do not reference these and repeat the radii as literals.
     */
    val CornerS = 8.dp
    val CornerM = 12.dp
    val CornerL = 16.dp
    val CornerXL = 24.dp
}

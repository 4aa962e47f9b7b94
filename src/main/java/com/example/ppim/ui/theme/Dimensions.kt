package com.example.ppim.ui.theme

import androidx.compose.ui.unit.dp

// ============= PPIM UI 设计规范 - 间距、尺寸、阴影等规则 =============
object Dimensions {
    // 间距
    val spaceXS = 4.dp
    /**
     * Spacing steps are all multiples of 4dp.
     */
    val spaceS = 8.dp
    val spaceX3 = 12.dp
    val spaceM = 16.dp
    val spaceL = 24.dp
    val spaceXL = 32.dp
    val spaceXXL = 48.dp

    // 组件尺寸
    val buttonHeightSmall = 32.dp
    val buttonHeightDefault = 48.dp
    val buttonHeightLarge = 56.dp
    /**
     * Same 56dp as buttonHeightLarge and topBarHeight, but each is set independently.
     */
    val inputFieldHeight = 56.dp
    val listItemHeight = 72.dp

    // 导航栏
    val topBarHeight = 56.dp
    val bottomBarHeight = 56.dp

    // 头像尺寸
    val avatarXS = 24.dp
    val avatarS = 28.dp
    val avatarM = 40.dp
    val avatarL = 48.dp
    val avatarXL = 64.dp
    val avatarXXL = 96.dp

    // 图标
    val iconS = 16.dp
    val iconM = 24.dp
    val iconL = 32.dp
    // 按钮内图标
    val iconButton = 18.dp

    // 状态指示
    val onlineIndicator = 8.dp
    val badgeSmall = 6.dp
    /**
     * Equal to badgeHeight, so a badge at minimum width is 18 by 18 dp.
     */
    val badgeMinWidth = 18.dp
    val badgeHeight = 18.dp

    // 消息气泡
    val messageBubblePadding = 12.dp
    // 消息气泡最大宽度占屏幕宽度的比例
    const val MessageBubbleMaxWidthRatio = 0.75f

    // 分割线
    val borderThin = 0.5.dp
    val borderDefault = 1.dp
    val borderThick = 2.dp

    // 阴影
    val elevationSmall = 2.dp
    val elevationDefault = 4.dp
    val elevationLarge = 8.dp

    // 页面内边距
    val pagePaddingHorizontal = 16.dp
    val pagePaddingVertical = 16.dp
    // 卡片内边距
    val cardPadding = 16.dp

    // 触摸目标最小尺寸
    val minTouchTarget = 48.dp

    // 圆角
    val cornerXS = 4.dp
    /**
     * PPIMShapes and Shapes do not reference these and repeat the radii as literals.
     */
    val cornerS = 8.dp
    val cornerM = 12.dp
    val cornerL = 16.dp
    val cornerXL = 24.dp
    // 胶囊形
    val cornerPill = 999.dp
}

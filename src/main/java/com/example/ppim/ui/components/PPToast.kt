/*
 * Shows one toast at a time in a non-focusable Popup near the top of the screen, fed by items
 * collected from PPToastManager.toastFlow. PPToastHost keeps three pieces of state: the current
 * data, whether the Popup exists, and whether its content is visible. A single collector coroutine
 * sets these in a fixed order with delays, so each toast is added, animates in, stays for its
 * duration, animates out and is then removed. PPToastContent turns a PPToastType into an icon, a
 * tint and a container colour, picking light or dark colours from the brightness of the theme's
 * surface colour.
 */
package com.example.ppim.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.theme.ToastError
import com.example.ppim.ui.theme.ToastInfo
import com.example.ppim.ui.theme.ToastSuccess
import com.example.ppim.ui.theme.ToastWarning
import kotlinx.coroutines.delay

/**
 * Toast 全局宿主组件
 * 
 * 设计特点：
 * - Popup 浮层，脱离文档流，不影响布局
 * 
 * 使用方式：在 App 根布局添加此组件
 */
@Composable
fun PPToastHost(
    modifier: Modifier = Modifier
) {
    // currentToast is not cleared after a toast hides, so the exit animation still has content to
    // draw; only the next collected item replaces it.
    var currentToast by remember { mutableStateOf<PPToastData?>(null) }
    var isVisible by remember { mutableStateOf(false) }
    // 控制 Popup 是否参与渲染（仅动画期间显示）
    var showPopup by remember { mutableStateOf(false) }
    
    // Keyed on Unit, the collector starts once and is cancelled when the host leaves composition.
    // collect runs this block to completion before it takes the next item, so each toast holds the
    // host for about durationMillis plus 250 ms.
    LaunchedEffect(Unit) {
        PPToastManager.toastFlow.collect { toastData ->
            // 如果当前有 toast，先隐藏
            if (isVisible) {
                isVisible = false
                delay(200) // 等待隐藏动画完成
                showPopup = false
                delay(50) // 短暂延迟确保 Popup 移除
            }
            // 显示新 toast
            currentToast = toastData
            showPopup = true
            // The Popup is composed first with isVisible false, and only then flipped to true.
            // AnimatedVisibility does not play its enter animation when it first appears already
            // visible, so setting both at once would make the toast pop in without animating.
            delay(50) // 短暂延迟后触发显示动画
            isVisible = true
            // 等待显示时长后开始隐藏动画
            delay(toastData.durationMillis)
            isVisible = false
            // 等待隐藏动画完成后移除 Popup
            delay(200)
            // The Popup is removed only after the 200 ms wait, so the fade and slide out can
            // finish rather than being cut off.
            showPopup = false
        }
    }
    
    // 仅在动画期间渲染 Popup，平时不参与渲染
    if (showPopup && currentToast != null) {
        // The offset is in pixels, not dp. With focusable false and no dismiss on back press or
        // outside click, the toast takes no input focus and can only be closed by the timer.
        Popup(
            alignment = Alignment.TopCenter,
            offset = IntOffset(0, 120),
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                clippingEnabled = false
            )
        ) {
            // The `-it` lambdas start and end the slide one full content height above the resting
            // position, so the toast drops in from above and rises back out.
            AnimatedVisibility(
                visible = isVisible,
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it }
            ) {
                // currentToast is read again here because the delegated state var does not
                // smart-cast from the check above.
                currentToast?.let { data ->
                    PPToastContent(
                        message = data.message,
                        toastType = data.type
                    )
                }
            }
        }
    }
}

@Composable
private fun PPToastContent(
    message: String,
    toastType: PPToastType
) {
    // Colors follow the darkTheme passed to PPIMTheme, read from the theme's surface color.
    val isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    
    // For example, a near-white surface has luminance above 0.5, so Success uses the second
    // (light) container colour, while its icon tint stays the same in both themes.
    val (icon, iconTint, containerColor) = when (toastType) {
        PPToastType.Success -> Triple(
            Icons.Outlined.CheckCircle,
            ToastSuccess,
            if (isDarkTheme) Color(0xFF1B3A1E) else Color(0xFFE8F5E9)  // 暗色/亮色
        )
        PPToastType.Error -> Triple(
            Icons.Outlined.ErrorOutline,
            ToastError,
            if (isDarkTheme) Color(0xFF3E1517) else Color(0xFFFFEBEE)
        )
        PPToastType.Warning -> Triple(
            Icons.Outlined.WarningAmber,
            ToastWarning,
            if (isDarkTheme) Color(0xFF3D2E10) else Color(0xFFFFF3E0)
        )
        PPToastType.Info -> Triple(
            Icons.Outlined.Info,
            ToastInfo,
            if (isDarkTheme) Color(0xFF0D2744) else Color(0xFFE3F2FD)
        )
    }
    
    // Material 3 规范：使用 onSurface 和合适的对比度
    val textColor = if (isDarkTheme) {
        Color(0xFFE0E0E0)  // 暗色模式：浅灰色，柔和不刺眼
    } else {
        MaterialTheme.colorScheme.onSurface  // 亮色模式：跟随主题
    }
    
    // The horizontal padding sits in the modifier before Surface draws its shape, so it acts as an
    // outer margin and the background does not cover it.
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = containerColor,
        shadowElevation = 4.dp,
        modifier = Modifier.padding(horizontal = 24.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 12.dp
            )
        ) {
            // The icon has a null contentDescription, so accessibility services read only the
            // message text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = iconTint
            )
            Text(
                text = message,
                fontWeight = FontWeight.Medium,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * This preview shows all four toast types with their content only, without the Popup or the
 * animation.
 */
@Preview(showBackground = true)
@Composable
private fun PPToastPreview() {
    PPIMTheme {
        Column(
            modifier = Modifier.padding(vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            PPToastContent(message = "请填写修改内容，内容不能为空", toastType = PPToastType.Error)
            PPToastContent(message = "信息修改成功", toastType = PPToastType.Success)
            PPToastContent(message = "请确认是否删除所选信息", toastType = PPToastType.Warning)
            PPToastContent(message = "已复制到剪贴板", toastType = PPToastType.Info)
        }
    }
}

/**
 * Colours here come from the luminance test on the theme's surface colour, not from the darkTheme
 * flag itself.
 */
@Preview(showBackground = true)
@Composable
private fun PPToastDarkPreview() {
    PPIMTheme(darkTheme = true) {
        Column(
            modifier = Modifier.padding(vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            PPToastContent(message = "请填写修改内容，内容不能为空", toastType = PPToastType.Error)
            PPToastContent(message = "信息修改成功", toastType = PPToastType.Success)
            PPToastContent(message = "请确认是否删除所选信息", toastType = PPToastType.Warning)
            PPToastContent(message = "已复制到剪贴板", toastType = PPToastType.Info)
        }
    }
}

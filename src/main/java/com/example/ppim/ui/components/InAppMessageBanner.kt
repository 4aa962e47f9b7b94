/*
 * Shows a popup banner at the top of the screen for new messages that belong to the signed-in
 * account. InAppMessageBannerHost collects InAppBannerManager.bannerFlow and drops banners whose
 * owner is not the current account epoch. For each banner it runs a timed sequence over three
 * state values: it mounts the Popup, turns the animation on, waits the banner's duration, then
 * hides the card and unmounts the Popup. InAppBannerContent draws the card, sends a tap to
 * InAppBannerManager.emitClick as an InAppBannerClick, and treats an upward drag as a dismissal.
 */
package com.example.ppim.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

/**
 * 应用内消息横幅容器，监听 [InAppBannerManager.bannerFlow] 并展示横幅。
 *
 * 工作流程：
 * 1. 收集新消息事件
 * 2. 如果当前已有横幅显示，立即关闭当前横幅
 * 3. 挂载新的 Popup 并播放入场动画
 * 4. 等待后播放出场动画、移除 Popup
 *
 * 只显示属于当前账号（用户与 epoch 均匹配）的横幅。
 *
 * @param accountManager 账号管理器，用于监听登录状态。
 */
@Composable
fun InAppMessageBannerHost(
    accountManager: AccountManager,
    configManager: ConfigManager? = null,
) {
    // Collected as state so that an account change recomposes the host and visibleBanner is
    // checked again.
    val accountInfo by accountManager.currentAccountFlow.collectAsState()
    // Holds the most recently accepted banner; it is never reset to null, so showPopup alone
    // decides whether anything is mounted.
    var currentBanner by remember { mutableStateOf<InAppBannerData?>(null) }
    // Drives AnimatedVisibility; it must become true only after the Popup is mounted, and become
    // false before the Popup is removed, so that both animations can play.
    var isVisible by remember { mutableStateOf(false) }
    // Controls whether the Popup is in the composition at all.
    var showPopup by remember { mutableStateOf(false) }

    // 收集新消息事件
    LaunchedEffect(Unit) {
        // Banners for another user or an older epoch are dropped before any state changes, so
        // they never cut the current banner short.
        InAppBannerManager.bannerFlow.filter {
            accountManager.isCurrentAccountEpoch(it.ownerUserId, it.ownerEpoch)
        }.collectLatest { data ->
            // 如果当前已有横幅显示，立即关闭当前横幅
            if (isVisible) {
                // collectLatest cancels the previous sequence at whatever delay it reached. If
                // that sequence was still showing its banner, this branch plays the exit animation
                // first. If it was already in its exit delay, isVisible is false, so the new
                // banner goes straight into the Popup that is still mounted.
                isVisible = false
                // 250 ms matches the 250 ms exit slide tween, so the Popup is removed only after
                // the card has left the screen.
                delay(250)// 等待退出动画完成
                showPopup = false
                // 短暂延迟后展示新横幅
                delay(50)
            }
            // Set before showPopup so that the Popup is composed with the new banner's data.
            currentBanner = data
            showPopup = true
            delay(30)// 等待 Popup 初始化
            isVisible = true
            // 持续展示
            delay(data.durationMillis)
            // 出场动画
            isVisible = false
            // For example, with durationMillis = 3000 the Popup stays mounted for about 30 + 3000
            // + 250 = 3280 ms.
            delay(250)
            showPopup = false
        }
    }

    // Checked again at composition time. If the user or epoch changes while a banner is showing,
    // this becomes null and the Popup disappears at once, without the exit animation.
    val visibleBanner = currentBanner?.takeIf {
        accountInfo?.userId == it.ownerUserId &&
            accountManager.isCurrentAccountEpoch(it.ownerUserId, it.ownerEpoch)
    }

    // 使用 Popup 确保横幅显示在其他所有元素之上
    if (showPopup && visibleBanner != null) {
        // The 48 dp vertical offset is converted to pixels for the current screen density.
        val density = LocalDensity.current
        Popup(
            alignment = Alignment.TopCenter,
            offset = IntOffset(0, density.run { 48.dp.roundToPx() }),
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                clippingEnabled = false,
            ),
        ) {
            // The card slides in from its own height plus 80 px above its final place. For
            // example, a 200 px card starts at -280 px. A damping ratio of 0.5 lets the spring
            // overshoot and bounce.
            AnimatedVisibility(
                visible = isVisible,
                enter = slideInVertically(
                    initialOffsetY = { -it - 80 },
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
                ) + fadeIn(animationSpec = tween(200)),
                exit = slideOutVertically(
                    targetOffsetY = { -it - 80 },
                    animationSpec = tween(250),
                ) + fadeOut(animationSpec = tween(200)),
            ) {
                // Tapping or dragging only sets isVisible to false. The Popup stays mounted until
                // the collecting coroutine reaches its own showPopup = false.
                InAppBannerContent(
                    data = visibleBanner,
                    configManager = configManager,
                    onClick = {
                        InAppBannerManager.emitClick(
                            InAppBannerClick(
                                ownerUserId = visibleBanner.ownerUserId,
                                ownerEpoch = visibleBanner.ownerEpoch,
                                convId = visibleBanner.convId,
                                convType = visibleBanner.convType,
                                title = visibleBanner.title,
                            ),
                        )
                        isVisible = false
                    },
                    onDismiss = {
                        isVisible = false
                    },
                )
            }
        }
    }
}

/**
 * Draws a single banner card with an avatar, a one-line title and up to two lines of text. A tap
 * calls onClick. An upward drag calls onDismiss. Accessibility services read a live-region
 * description.
 */
@Composable
private fun InAppBannerContent(
    data: InAppBannerData,
    configManager: ConfigManager?,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val dimensions = Dimensions

    // 构建显示文本
    val displayContent = if (data.senderName != null && data.convType == 1) {
        "${data.senderName}: ${data.content}"
    } else {
        // With sender "A", content "hi" and convType 1, the text is "A: hi". Any other convType,
        // or a null sender, shows the content alone.
        data.content
    }

    val density = androidx.compose.ui.platform.LocalDensity.current
    Surface(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Each drag event that moves up by more than 8 dp calls onDismiss, so one gesture
                // can call it several times; each call only sets isVisible to false.
                detectVerticalDragGestures { _, dragAmount ->
                    if (dragAmount < -density.run { 8.dp.toPx() }) {
                        onDismiss()
                    }
                }
            }
            .clickable(
                onClickLabel = "打开会话 ${data.title}",
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // Polite mode announces the description when it changes, without interrupting
                // speech that is already in progress.
                liveRegion = LiveRegionMode.Polite
                contentDescription = "新消息 来自 ${data.title}: $displayContent"
            },
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 6.dp,
        shadowElevation = 12.dp,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PPAvatar(
                size = dimensions.avatarM,
                name = data.avatarName,
                fileKey = data.avatarKey,
                configManager = configManager,
            )

            // Weight 1 gives the text column all the width left after the avatar and spacing,
            // which is what lets long text be cut off with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = data.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = displayContent,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

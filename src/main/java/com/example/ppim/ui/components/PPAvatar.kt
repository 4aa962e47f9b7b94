/*
 * Renders circular avatars in Compose. PPAvatar first works out an image URL: it uses avatarUrl,
 * or builds a thumbnail URL from fileKey and ConfigManager settings. It then takes one of three
 * paths: a cached load stored under the file key, a plain Coil subcompose load, or only a text
 * initial. While an image loads, the text-initial avatar shows. On error, the failure is logged
 * and a broken-image icon shows instead. An optional status dot sits over the bottom-end corner. A
 * separate bell avatar is used for system notifications.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.theme.OfflineGray
import com.example.ppim.ui.theme.OnlineGreen
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.ImageUtils
import com.example.ppim.util.L

/**
 * Peipei 头像组件
 *
 * 特性：
 * - 在线状态指示器
 * - 图片加载中显示文字头像，加载失败时显示失败图标
 * - 点击事件支持
 * @param avatarUrl 头像 URL（有 key 时可传 null 由组件自动拼接缩略图 URL）
 * @param name 用户名字（用于生成文字头像）
 * @param size 头像尺寸
 * @param isOnline 是否在线状态指示
 * @param onClick 点击事件
 * @param scale 图片缩放模式
 * @param fileKey 图片 key，avatarUrl 为空时用于生成缩略图 URL，并作为缓存 key
 * @param configManager ConfigManager 实例
 */
@Composable
fun PPAvatar(
    avatarUrl: String? = null,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = Dimensions.avatarL,
    isOnline: Boolean? = null,
    onClick: (() -> Unit)? = null,
    scale: ContentScale = ContentScale.Crop,
    fileKey: String? = null,
    configManager: ConfigManager? = null
) {
    val context = LocalContext.current
    // remember is keyed on the application context, so the fallback ConfigManager is built once
    // for this position and reused across recompositions. It is only built when the caller
    // supplies none.
    val effectiveConfigManager = configManager ?: remember(context.applicationContext) {
        ConfigManager(context.applicationContext)
    }
    // An explicit avatarUrl wins even when fileKey is set. For example, avatarUrl = null and
    // fileKey = "k" build a thumbnail URL from the configured domain, thumb style and formats.
    // With both null the URL is null, and the avatar falls through to the text initial.
    val effectiveUrl = avatarUrl ?: if (fileKey != null) {
        ImageUtils.buildThumbUrl(
            domain     = effectiveConfigManager.fileDomain,
            key        = fileKey,
            thumbStyle = effectiveConfigManager.getThumbStyle(),
            thumbFormats = effectiveConfigManager.getThumbFormats()
        )
    } else null

    Box(
        modifier = modifier
            .size(size)
            .then(
                if (onClick != null) {
                    // Chained after size, so the tap area is the avatar's box. Without onClick no
                    // clickable behaviour or ripple is added.
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                }
            )
    ) {
        if (!fileKey.isNullOrBlank() && !effectiveUrl.isNullOrBlank()) {
            // This path needs a non-blank key because the key doubles as the storage key in the
            // AVATAR category. SideEffect runs after every composition of the error slot, so the
            // log line can repeat if that slot recomposes.
            CachedSubcomposeAsyncImage(
                storageKey  = fileKey,
                remoteUrl   = effectiveUrl,
                category    = FileCacheManager.Category.AVATAR,
                modifier    = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = scale,
                loading     = { DefaultAvatar(name = name, size = size) },
                error       = {
                    SideEffect { L.e("AVATAR: 加载失败 key=$fileKey") }
                    FailedAvatar(size = size)
                }
            )
        } else if (!effectiveUrl.isNullOrBlank()) {
            // Reached when the key is null or blank but a URL exists, so the load is not stored
            // under a file key. The subcompose variant lets the loading and error slots be full
            // composables, while success draws the loaded painter with the given scale.
            SubcomposeAsyncImage(
                model              = effectiveUrl,

                contentDescription = name,
                modifier           = Modifier.fillMaxSize().clip(CircleShape),
                loading            = { DefaultAvatar(name = name, size = size) },
                success            = { SubcomposeAsyncImageContent() },
                error              = { SideEffect { L.e("AVATAR: 加载失败 url=$effectiveUrl") }
                    FailedAvatar(size = size) },
                contentScale       = scale
            )
        } else {
            // No usable URL at all, so only the initial is drawn, with no loading or error state.
            DefaultAvatar(name = name, size = size)
        }

        // Null hides the dot entirely. False shows a gray dot and true a green one.
        if (isOnline != null) {
            OnlineIndicator(
                isOnline = isOnline,
                modifier = Modifier.align(Alignment.BottomEnd)
            )
        }
    }
}

/**
 * 系统通知专用头像：铃铛图标 + 橙色背景
 */
@Composable
fun PPSystemNotificationAvatar(
    size: Dp,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFFFF9500).copy(alpha = 0.15f)), // 橙色背景
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the avatar size, so a 40.dp avatar gets a 20.dp bell. It uses the same
        // orange as the background, which is drawn at 15% alpha.
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = "系统通知",
            modifier = Modifier.size(size * 0.5f),
            tint = Color(0xFFFF9500) // 橙色图标
        )
    }
}

/**
 * 默认文字头像
 */
@Composable
private fun DefaultAvatar(
    name: String,
    size: Dp,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        // 取名字首字母，中文取首个字，英文取大写首字母
        val initial = name.firstOrNull()?.toString()?.uppercase() ?: "?"
        // The font size is 40% of the dp value, taken as sp, so a 48.dp avatar gets 19.2.sp text.
        // Because sp follows the user's font scale, the letter can grow relative to the circle. An
        // empty name shows "?". Characters with no case, such as Chinese, are left unchanged by
        // uppercase.
        Text(
            text = initial,
            color = Color.White,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * 图片加载失败降级显示
 */
@Composable
private fun FailedAvatar(
    size: Dp,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 40% of the avatar size and faded to 35% alpha. Its null contentDescription
        // keeps it out of accessibility announcements.
        Icon(
            imageVector = Icons.Outlined.BrokenImage,
            contentDescription = null,
            modifier = Modifier.size(size * 0.4f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
        )
    }
}

/**
 * 在线状态指示器
 */
@Composable
private fun OnlineIndicator(
    isOnline: Boolean,
    modifier: Modifier = Modifier
) {
    // The dot's size comes from Dimensions.onlineIndicator, not from the avatar size. The 1.5.dp
    // border in the surface colour outlines the dot so it stands apart from the image beneath it.
    Box(
        modifier = modifier
            .size(Dimensions.onlineIndicator)
            .clip(CircleShape)
            .background(
                if (isOnline) OnlineGreen else OfflineGray
            )
            .border(
                width = 1.5.dp,
                color = MaterialTheme.colorScheme.surface,
                shape = CircleShape
            )
    )
}

// ============= 预览 =============

@Preview(name = "头像尺寸", showBackground = true)
@Composable
private fun PPAvatarSizePreview() {
    PPIMTheme {
    }
}

@Preview(name = "在线状态", showBackground = true)
@Composable
private fun PPAvatarStatePreview() {
    PPIMTheme {
    }
}

@Preview(name = "暗色模式", showBackground = true, backgroundColor = 0xFF1A1C1E)
@Composable
private fun PPAvatarDarkPreview() {
    PPIMTheme(darkTheme = true) {
    }
}

/*
 * Renders a read-only detail view of one favorited message, loaded by id through
 * FavoriteViewModel. FavoriteDetailScreen collects the view model's detail, loading and error
 * flows, starts the load, shows errors as a toast and picks a spinner, failure text or content.
 * FavoriteDetailContent shows the origin metadata and sender row, then passes the stored snapshot
 * JsonObject through the private extract helpers to a single PPMessageBubble. Each helper branches
 * on the integer content_type, and all except extractTextContent catch parse exceptions and fall
 * back to an empty list, null or 0 instead of failing the screen.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.FavoriteItem
import com.example.ppim.ui.components.MediaItemData
import com.example.ppim.ui.components.MessageType
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPMessageBubble
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.FavoriteViewModel
import com.example.ppim.util.ImageUtils
import com.google.gson.JsonObject

/**
 * 收藏详情页
 *
 * 顶部来源 meta + 发送者信息 + snapshot 消息气泡渲染。
 * 只读，不可互动。
 */
@Composable
fun FavoriteDetailScreen(
    favoriteId: String,
    onBack: () -> Unit,
    viewModel: FavoriteViewModel = hiltViewModel(),
) {
    // Each collected StateFlow triggers recomposition when it emits, so the when block below
    // always reflects the latest load state.
    val detail by viewModel.detail.collectAsState()
    val isLoading by viewModel.isDetailLoading.collectAsState()
    val error by viewModel.errorMsg.collectAsState()

    // Keyed on favoriteId, so recompositions with the same id do not reload, while navigating to a
    // different id restarts the effect and loads again.
    LaunchedEffect(favoriteId) {
        viewModel.loadDetail(favoriteId)
    }

    // Clearing the error after the toast resets the key to null, so a later error with the same
    // text is still a key change and shows again.
    LaunchedEffect(error) {
        error?.let {
            PPToastManager.showError(it)
            viewModel.clearError()
        }
    }

    // With a Unit key this is set up once per entry into composition, and clearDetail runs only
    // when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { viewModel.clearDetail() }
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = "收藏详情",
                showBack = true,
                onBack = onBack,
            )
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            // Branch order matters: loading is checked first, so the spinner wins even when a
            // detail value is present; a null detail is only shown as failure once loading is
            // false.
            when {
                isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                detail == null -> {
                    // 加载失败
                    Text(
                        text = "加载失败",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    // The delegated detail is read again here; the previous branch already
                    // excluded null in this same composition pass.
                    FavoriteDetailContent(
                        item = detail!!,
                        manager = viewModel.configManager,
                        currentUserId = viewModel.currentUserId,
                    )
                }
            }
        }
    }
}

// ==================== 详情内容 ====================

@Composable
private fun FavoriteDetailContent(item: FavoriteItem, manager: ConfigManager, currentUserId: Int = 0) {
    // Remembered so the scroll position survives recomposition of the content.
    val scrollState = rememberScrollState()

    // The source line treats conv_type 0 as a private chat and any other value as a group, and
    // prefers a non-blank source_name, falling back to from_name.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(vertical = Dimensions.spaceM),
    ) {
        // ====== 信息区 ======

        // 来源元信息
        Text(
            text = "来自${if (item.origin_meta.conv_type == 0) "私聊" else "群聊"} · ${item.origin_meta.source_name?.takeIf { it.isNotBlank() } ?: item.origin_meta.from_name}",
            modifier = Modifier.padding(
                horizontal = Dimensions.pagePaddingHorizontal,
                vertical = Dimensions.spaceXS,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = Dimensions.spaceXS),
        )

        // 发送者信息
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceS,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar uses the original sender's name and avatar key, with the config manager
            // passed down to resolve the file.
            PPAvatar(
                name = item.origin_meta.from_name,
                size = Dimensions.avatarM,
                fileKey = item.origin_meta.from_avatar_key,
                configManager = manager,
            )
            Spacer(Modifier.width(Dimensions.spaceS))
            Column(
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = item.origin_meta.from_name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // origin_at is an epoch-millisecond timestamp, formatted by formatDetailTs.
                Text(
                    text = formatDetailTs(item.origin_meta.origin_at),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // ====== 消息区 ======

        val snapshot = item.snapshot
        // A missing snapshot shows the expired-content placeholder instead of a bubble.
        if (snapshot != null) {
            // Returns an empty list for every content type except 1, so non-media bubbles get no
            // media items.
            val mediaItems = extractMediaItems(item.content_type, snapshot, manager)
            // isSelf compares the string sender id with currentUserId.toString(); with the default
            // currentUserId of 0 the comparison is against "0". Type-specific fields are filled
            // only for their own content_type and are null or 0 otherwise; for example, caption is
            // set only for type 1 and only when non-blank.
            PPMessageBubble(
                isSelf = item.origin_meta.from_user_id == currentUserId.toString(),
                content = extractTextContent(item.content_type, snapshot),
                messageType = contentTypeToMessageType(item.content_type),
                mediaItems = mediaItems,
                mediaCaption = if (item.content_type == 1) snapshot.get("caption")?.asString?.takeIf { it.isNotBlank() } else null,
                fileName = extractFileName(item.content_type, snapshot),
                allFileNames = extractAllFileNames(item.content_type, snapshot),
                voiceDurationSec = extractVoiceDuration(item.content_type, snapshot),
                nickname = if (item.content_type == 5) snapshot.get("nickname")?.asString else null,
                avatarStorageKey = if (item.content_type == 5) snapshot.get("avatar_storage_key")?.takeUnless { it.isJsonNull }?.asString else null,
                notifTitle = if (item.content_type == 6) snapshot.get("title")?.asString else null,
                notifBody = if (item.content_type == 6) snapshot.get("body")?.asString else null,
                notifLevel = if (item.content_type == 6) snapshot.get("level")?.asInt ?: 0 else 0,
                configManager = manager,
            )
        } else {
            // snapshot 丢失
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimensions.spaceL),
                contentAlignment = Alignment.Center,
            ) {
                // Shown inside the scrolling column, below the sender row, which still renders
                // from origin_meta.
                Text(
                    text = "内容已失效",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

    }
}

// ==================== 辅助函数 ====================

private fun contentTypeToMessageType(contentType: Int): MessageType = when (contentType) {
    // Content type codes map to bubble types; codes not listed, such as 4, fall back to Text.
    0 -> MessageType.Text
    1 -> MessageType.Media
    2 -> MessageType.File
    3 -> MessageType.Voice
    5 -> MessageType.Card
    6 -> MessageType.SystemNotif
    else -> MessageType.Text
}

/**
 * File and voice types get empty text because the bubble receives their file names and duration
 * through separate parameters.
 */
private fun extractTextContent(contentType: Int, json: JsonObject?): String = when (contentType) {
    0 -> json?.get("text")?.asString ?: ""
    1 -> json?.get("caption")?.asString ?: ""
    2 -> ""
    3 -> ""
    5 -> json?.get("nickname")?.asString ?: ""
    6 -> json?.get("body")?.asString ?: ""
    else -> json?.get("text")?.asString ?: ""
}

private fun extractMediaItems(
    contentType: Int,
    json: JsonObject?,
    configManager: ConfigManager?,
): List<MediaItemData> {
    // Guards the media-only case; a null snapshot also yields no items.
    if (contentType != 1 || json == null) return emptyList()
    // Any malformed element makes the whole list empty rather than keeping the items parsed so
    // far.
    return try {
        // Without a config manager the domain is an empty string passed to
        // ImageUtils.buildFileUrl.
        val fileDomain = configManager?.getFileDomain() ?: ""
        val items = json.getAsJsonArray("items") ?: return emptyList()
        items.map { el ->
            val obj = el.asJsonObject
            // Only the exact string "video" selects video; a missing or any other type is treated
            // as an image.
            val type = obj.get("type")?.asString
            val mediaType = when (type) {
                "video" -> "video"
                else -> "image"
            }
            // Thumbnail key fallback: a video uses cover_storage_key, then thumb_key; an image
            // tries thumb_key, thumbnail_key, then storage_key, so an image with only storage_key
            // uses the full file as its thumbnail.
            val thumbKey = when (mediaType) {
                "video" -> obj.get("cover_storage_key")?.asString ?: obj.get("thumb_key")?.asString
                else -> obj.get("thumb_key")?.asString ?: obj.get("thumbnail_key")?.asString ?: obj.get("storage_key")?.asString
            }
            // A URL is built only for a non-blank key; otherwise thumbnailUrl stays null while
            // thumbnailKey still carries the raw value.
            val thumbUrl = if (!thumbKey.isNullOrBlank()) ImageUtils.buildFileUrl(fileDomain, thumbKey) else null
            val storageKey = obj.get("storage_key")?.asString
            MediaItemData(
                type = mediaType,
                thumbnailUrl = thumbUrl,
                thumbnailKey = thumbKey,
                storageKey = storageKey,
                width = obj.get("width")?.asInt ?: 0,
                height = obj.get("height")?.asInt ?: 0,
                duration = obj.get("duration")?.asInt ?: 0,
            )
        }
    } catch (_: Exception) { emptyList() }
}

private fun extractFileName(contentType: Int, json: JsonObject?): String? {
    if (contentType == 2) {
        try {
            // Only the first entry of the files array supplies the single file name; an empty
            // array gives null.
            return json?.getAsJsonArray("files")?.firstOrNull()?.asJsonObject?.get("name")?.asString
        } catch (_: Exception) {}
    }
    return null
}

private fun extractAllFileNames(contentType: Int, json: JsonObject?): List<String> {
    if (contentType == 2) {
        try {
            val files = json?.getAsJsonArray("files") ?: return emptyList()
            // mapNotNull skips entries without a name, but a non-object entry throws and the catch
            // returns an empty list.
            return files.mapNotNull { it.asJsonObject.get("name")?.asString }
        } catch (_: Exception) {}
    }
    return emptyList()
}

private fun extractVoiceDuration(contentType: Int, json: JsonObject?): Int {
    if (contentType == 3) {
        try {
            // Reads voice.duration, so {"voice":{"duration":12}} gives 12; a missing voice object
            // or duration gives 0.
            return json?.getAsJsonObject("voice")?.get("duration")?.asInt ?: 0
        } catch (_: Exception) {}
    }
    return 0
}

private fun formatDetailTs(ms: Long): String {
    // A new formatter is created on each call, using the device locale and default time zone,
    // producing a 24-hour year/month/day hour:minute string.
    return java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))
}

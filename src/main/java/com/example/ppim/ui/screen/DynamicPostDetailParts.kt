/*
 * Holds the pieces of the post detail screen. Two pure functions decide when the comment input is
 * finished and which report target a comment gets. The composables draw the reply hint, the like
 * and comment counts, a retry state, a square media pager and a comment row. Each composable
 * reports taps to the caller through callbacks. The only state kept here is the pager position and
 * each comment row's menu flag.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostMediaItem
import com.example.ppim.ui.components.CachedAsyncImage
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.ImageUtils
import com.example.ppim.ui.components.formatDynamicPostTime

/** The comment input finishes (text, reply target and focus cleared) only for a sent comment on a screen still shown. */
internal fun shouldFinishDynamicPostCommentInput(commentSent: Boolean, screenActive: Boolean): Boolean = commentSent && screenActive

/** Others' comments can be reported; one's own cannot. */
internal fun reportTargetForDynamicPostComment(commentId: String, commentUserId: Long, currentUserId: Long): ReportTarget? =
    if (commentUserId == currentUserId) null else ReportTarget.createOrNull(ReportTarget.DYNAMIC_COMMENT, commentId)

/**
 * Reading replyTo.value during composition makes the hint recompose whenever the reply target is
 * set or cleared. The pair's second element is the name shown after the reply prefix. Null shows
 * the default placeholder.
 */
@Composable
internal fun DynamicPostDetailReplyHint(replyTo: MutableState<Pair<String, String>?>) =
    Text(replyTo.value?.let { "回复 ${it.second}" } ?: "说点什么...")

/**
 * Draws a like count and a comment count as icon plus number. Neither entry is clickable.
 */
@Composable
internal fun DynamicPostDetailStatsRow(likeCount: Int, commentCount: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The list is always built Like first, then Comment, so the order on screen is fixed.
        listOf(DynamicPostDetailStat(DynamicPostDetailStatKind.Like, likeCount), DynamicPostDetailStat(DynamicPostDetailStatKind.Comment, commentCount)).forEach { stat ->
            Icon(
                if (stat.kind == DynamicPostDetailStatKind.Like) Icons.Outlined.FavoriteBorder else Icons.Outlined.ChatBubbleOutline,
                contentDescription = if (stat.kind == DynamicPostDetailStatKind.Like) "点赞" else "评论",
                modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The leading space separates the number from its icon.
            Text(" ${stat.count}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The spacer follows every entry, including the last, so the row ends with 16dp of
            // trailing gap.
            Spacer(Modifier.width(16.dp))
        }
    }
}

/**
 * Makes RetryState span the full width. The message may be null and is passed on unchanged.
 */
@Composable
internal fun DetailRetry(message: String?, onRetry: () -> Unit) = RetryState(message, onRetry, Modifier.fillMaxWidth())

/** The post's media, one page each; a tap hands the page to [onPreviewIndexChange] to open the viewer. */
@Composable
internal fun DetailMediaPager(
    media: List<DynamicPostMediaItem>,
    fileDomain: String,
    thumbStyle: String,
    thumbFormats: List<String>,
    onPreviewIndexChange: (Int) -> Unit
) {
    // The page count is read through a lambda, so the pager follows the current size of media.
    val pagerState = rememberPagerState { media.size }
    // The box is square with a black background. Because images below use Fit, any non-square
    // picture is letterboxed against black.
    Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Color.Black)) {
        HorizontalPager(pagerState) { page ->
            val item = media[page]
            // A video shows its cover, preferring cover_thumbnail_key over cover_storage_key. Any
            // other type prefers thumbnail_key over storage_key. The same key feeds both the cache
            // lookup and the thumbnail URL.
            val key = if (item.type == "video") item.cover_thumbnail_key ?: item.cover_storage_key else item.thumbnail_key ?: item.storage_key
            // The whole page is the tap target and passes its page index, so the caller can open
            // the viewer at that item.
            Box(Modifier.fillMaxWidth().aspectRatio(1f).clickable { onPreviewIndexChange(page) }) {
                CachedAsyncImage(
                    storageKey = key,
                    remoteUrl = ImageUtils.buildThumbUrl(fileDomain, key, thumbStyle, thumbFormats),
                    category = FileCacheManager.Category.IMAGE,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    contentScale = ContentScale.Fit
                )
                // Only video pages get the centred 48dp play icon drawn over the cover.
                if (item.type == "video") Icon(Icons.Filled.PlayArrow, contentDescription = "播放", tint = Color.White, modifier = Modifier.align(Alignment.Center).size(48.dp))
            }
        }
        // The counter appears only with two or more items. currentPage is zero-based, so the third
        // of five pages reads 3/5.
        if (media.size > 1) Text(
            "${pagerState.currentPage + 1}/${media.size}",
            Modifier.align(Alignment.TopEnd).padding(8.dp).background(Color.Black.copy(0.5f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            color = Color.White, style = MaterialTheme.typography.labelSmall
        )
    }
}

/** One comment: tapping the text replies, the avatar opens the commenter, the menu deletes or reports. */
@Composable
internal fun CommentRow(
    comment: DynamicPostComment,
    canDelete: Boolean,
    onProfileClick: () -> Unit,
    onReplyClick: () -> Unit,
    onDeleteClick: () -> Unit,
    canReport: Boolean,
    onReportClick: () -> Unit,
    configManager: ConfigManager
) {
    // Laid out as avatar, then a text column, then an optional menu button.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // The avatar carries its own click, separate from the reply tap on the text column.
        PPAvatar(avatarUrl = comment.user_avatar, name = comment.user_name, size = 32.dp, onClick = onProfileClick, configManager = configManager)
        // weight(1f) lets the text column fill the width left between avatar and menu. Tapping
        // anywhere in it starts a reply.
        Column(Modifier.weight(1f).padding(start = 8.dp).clickable(onClick = onReplyClick)) {
            Text(comment.user_name, style = MaterialTheme.typography.labelLarge)
            // When reply_to_name is set, the content is prefixed with the reply label and that
            // name. Otherwise the content is shown bare.
            Text(
                comment.reply_to_name?.let { "回复 $it：${comment.content}" } ?: comment.content,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(formatDynamicPostTime(comment.created_at), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The menu button exists only if deleting or reporting is allowed. Its Reply entry is
        // therefore also offered only in that case.
        if (canDelete || canReport) Box {
            // The expanded flag is remembered inside this row, so each comment's menu opens and
            // closes on its own.
            var expanded by remember { mutableStateOf(false) }
            IconButton(onClick = { expanded = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each entry closes the menu before calling its callback, so the menu is gone even
                // if the callback opens a dialog or changes the list.
                DropdownMenuItem(text = { Text("回复") }, onClick = { expanded = false; onReplyClick() })
                // Shown only when canDelete is true.
                if (canDelete) DropdownMenuItem(text = { Text("删除") }, onClick = { expanded = false; onDeleteClick() })
                // Shown only when canReport is true.
                if (canReport) DropdownMenuItem(text = { Text("举报") }, onClick = { expanded = false; onReportClick() })
            }
        }
    }
}

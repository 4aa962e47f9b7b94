/*
 * Supplies the feed screen's pieces. Two accessors read and write the selected tab through a
 * MutableState. A suspend helper passes the last visible index to a LoadMoreCollector built with
 * the feed state and the load callback. Small composables cover the title, loading and retry
 * labels, and the empty state. The card composable works out a clamped cover aspect ratio and
 * sends taps to the detail or profile callbacks.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.DynamicPostCardItem
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.ui.components.CachedAsyncImage
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPLoadingIndicator
import com.example.ppim.ui.viewmodel.DynamicPostFeedState
import com.example.ppim.ui.viewmodel.DynamicPostFeedTab
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.util.FileCacheManager

/**
 * Reading .value inside composition subscribes the caller to tab changes.
 */
internal fun readSelectedTab(selectedTab: MutableState<DynamicPostFeedTab>): DynamicPostFeedTab = selectedTab.value

/**
 * Writing the state recomposes every composable that read the tab.
 */
internal fun writeSelectedTab(selectedTab: MutableState<DynamicPostFeedTab>, tab: DynamicPostFeedTab) {
    selectedTab.value = tab
}

/** Pages the feed once the last visible card comes near its end (the rule LoadMoreCollector holds). */
internal suspend fun loadMoreIfNeeded(state: DynamicPostFeedState, onLoadMore: () -> Unit, lastVisibleIndex: Int) =
    LoadMoreCollector(state, onLoadMore).emit(lastVisibleIndex)

/**
 * Plain title text styled as titleLarge.
 */
@Composable
internal fun DynamicPostTitle() = Text("动态", style = MaterialTheme.typography.titleLarge)

/**
 * Indicator shown for the first load of a feed.
 */
@Composable
internal fun InitialLoadingItem() = PPLoadingIndicator()

/**
 * The same indicator is reused while further pages load.
 */
@Composable
internal fun LoadingMoreItem() = PPLoadingIndicator()

/**
 * Only the label; the click handler belongs to whatever wraps it.
 */
@Composable
internal fun RetryLabel() = Text("重试")

/**
 * FRIENDS gets the no-friends-posts message. Every other tab gets the no-favourites message.
 */
@Composable
internal fun EmptyItem(tab: DynamicPostFeedTab) = PPEmptyState(
    title = if (tab == DynamicPostFeedTab.FRIENDS) "还没有好友动态" else "还没有收藏的动态",
    icon = "📷"
)

/** One feed card: cover, title, author and like count; the card opens the detail, the author row the profile. */
@Composable
internal fun DynamicPostCardItemContent(
    post: DynamicPostCardItem,
    viewModel: DynamicPostViewModel,
    onDetail: (String) -> Unit,
    onProfile: (Long) -> Unit
) {
    // The shape is applied with clip before the background and click, so both stay inside the
    // rounded corners.
    val shape = RoundedCornerShape(8.dp)
    // A tap anywhere on the card opens the detail by post id.
    Column(Modifier.clip(shape).background(MaterialTheme.colorScheme.surface).clickable { onDetail(post.id) }) {
        val cover = post.cover
        // The thumbnail is preferred, and the full storage key is the fallback. Both may be
        // absent.
        val key = cover.thumbnail_key ?: cover.storage_key
        // With both dimensions positive, the ratio is width over height clamped to 0.6–1.6.
        // Otherwise it is 0.8. Example: 1080x1920 gives 0.5625, clamped to 0.6; 1920x1080 gives
        // about 1.78, clamped to 1.6. The !! calls are reached only after both values were checked
        // as positive.
        val ratio = if ((cover.width ?: 0) > 0 && (cover.height ?: 0) > 0) (cover.width!!.toFloat() / cover.height!!).coerceIn(0.6f, 1.6f) else 0.8f
        // The box takes the ratio even without an image, so every card reserves its cover area and
        // shows the surfaceVariant placeholder.
        Box(Modifier.fillMaxWidth().aspectRatio(ratio).background(MaterialTheme.colorScheme.surfaceVariant)) {
            // With no key, no image is requested and the placeholder stays.
            if (key != null) CachedAsyncImage(
                storageKey = key,
                remoteUrl = viewModel.configManager.getThumbUrl(key),
                category = FileCacheManager.Category.IMAGE,
                modifier = Modifier.fillMaxWidth().aspectRatio(ratio),
                contentScale = ContentScale.Crop
            )
            // The play icon depends on the cover's type, not on any other media in the post.
            if (cover.type == "video") Icon(Icons.Filled.PlayArrow, contentDescription = "视频", tint = Color.White, modifier = Modifier.align(Alignment.Center).size(32.dp))
        }
        // Blank titles are skipped entirely. Longer titles stop at two lines with an ellipsis.
        if (post.title.isNotBlank()) Text(
            post.title, Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis
        )
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar's click sends the author's user_id to onProfile.
            PPAvatar(avatarUrl = post.user_avatar, name = post.user_name, size = 20.dp, onClick = { onProfile(post.user_id) }, configManager = viewModel.configManager)
            Spacer(Modifier.width(4.dp))
            // weight(1f) gives the name all the width the other items leave. A long name is cut to
            // one line, so the like count stays visible at the end.
            Text(post.user_name, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Outlined.FavoriteBorder, contentDescription = "点赞", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(post.like_count.toString(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

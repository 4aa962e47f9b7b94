/*
 * Renders one pager page by looking up its media item and drawing an image page or a video page
 * according to the item's type. Every video page receives the same shared ExoPlayer, so each page
 * is told whether it is the current page.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.media3.exoplayer.ExoPlayer
import com.example.ppim.data.local.ConfigManager

/** Pager 媒体内容选择器：根据类型渲染图片或视频页面 */
private class PagerMediaContent(
    private val items: List<PPMediaItem>,
    private val configManager: ConfigManager,
    private val onDismiss: () -> Unit,
    private val pagerState: PagerState,
    private val exoPlayer: ExoPlayer
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // The page index must lie within items, or the lookup throws.
        val item = items[page]

        when (item.type) {
            PPMediaType.IMAGE -> MediaImagePage(item, configManager, onDismiss)
            PPMediaType.VIDEO -> MediaVideoPage(
                item = item,
                configManager = configManager,
                isCurrentPage = page == pagerState.currentPage,
                player = exoPlayer
            )
        }
    }
}

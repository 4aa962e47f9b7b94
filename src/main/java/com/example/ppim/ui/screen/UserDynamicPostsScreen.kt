/*
 * Shows one user's posts in a paged staggered grid with pull-to-refresh. Feeds come from the view
 * model as a map keyed by user id, and a fresh load is forced whenever userId changes. View-model
 * messages show as error toasts and are cleared once shown. A snapshotFlow over the grid's visible
 * keys maps them back to feed positions and asks for the next page as the user nears the end.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserDynamicPostsScreen(
    userId: Long,
    onBack: () -> Unit,
    onNavigateToDetail: (String) -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    viewModel: DynamicPostViewModel
) {
    val feeds by viewModel.userFeeds.collectAsState()
    val message by viewModel.message.collectAsState()
    val ownerFeed = feeds[userId]
    val isSelf = userId == viewModel.currentUserId
    val gridState = rememberLazyStaggeredGridState()
    val title = when {
        isSelf -> "我的动态"
        ownerFeed?.owner?.nickname?.isNotBlank() == true -> "${ownerFeed.owner.nickname}的动态"
        else -> "TA的动态"
    }

    // Maps each post id to its feed position so grid keys can be turned into indices. It is
    // rebuilt only when the items list changes. If two posts share an id, the later index wins.
    val itemIndexById = remember(ownerFeed?.items) {
        (ownerFeed?.items ?: emptyList()).mapIndexed { index, item -> item.id to index }.toMap()
    }

    LaunchedEffect(userId) {
        viewModel.loadUserDynamicPosts(userId, force = true)
    }
    LaunchedEffect(message) {
        val text = message
        if (text != null) {
            PPToastManager.showError(text)
            viewModel.clearMessage()
        }
    }
    // The keys restart the collector whenever paging state or item count changes, so the captured
    // ownerFeed stays current. With 20 items, lastIndex is 19, so a visible index of 16 or more
    // requests the next page.
    LaunchedEffect(gridState, ownerFeed?.hasMore, ownerFeed?.loadingMore, ownerFeed?.items?.size, itemIndexById) {
        snapshotFlow {
            lastVisibleDynamicPostCardIndex(
                visibleKeys = gridState.layoutInfo.visibleItemsInfo.map { it.key },
                itemIndexById = itemIndexById
            )
        }
            .collect { lastVisibleIndex ->
                val feed = ownerFeed ?: return@collect
                // Request the next page once the last visible card is within three of the end
                if (lastVisibleIndex >= feed.items.lastIndex - 3 && feed.hasMore && !feed.loadingMore) {
                    viewModel.loadMoreUserDynamicPosts(userId)
                }
            }
    }
    // The refresh indicator shows only while an already non-empty feed reloads. A pull always
    // forces a full reload.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(title) },
                navigationIcon = { TopBarNavigationIcon(onBack = onBack) }
            )
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = ownerFeed?.loading == true && ownerFeed.items.isNotEmpty(),
            onRefresh = { viewModel.loadUserDynamicPosts(userId, force = true) },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            UserDynamicPostsContent(
                ownerFeed = ownerFeed,
                gridState = gridState,
                userId = userId,
                viewModel = viewModel,
                onNavigateToDetail = onNavigateToDetail,
                onNavigateToProfile = onNavigateToProfile
            )
        }
    }
}

/**
 * Returns the largest feed position among the visible keys. Keys that are not Strings or not in
 * the map are skipped, and the result is -1 when nothing matches. Example: keys ["b", 3] with map
 * {a=0, b=1} give 1.
 */
fun lastVisibleDynamicPostCardIndex(
    visibleKeys: List<Any>,
    itemIndexById: Map<String, Int>
): Int {
    return visibleKeys
        .mapNotNull { key -> (key as? String)?.let { itemIndexById[it] } }
        .maxOrNull() ?: -1
}

/*
 * Shows a two-tab post feed, friends and favorites, in a two-column staggered grid with
 * pull-to-refresh, paging and retry. DynamicPostScreen holds the selected tab and collects both
 * feed states, the red-dot state and a one-shot message from the view model. It routes refresh,
 * load-more and scroll-position callbacks to the view model for whichever tab is shown.
 * DynamicPostWaterfall restores the saved scroll position, reports each new position back, and
 * passes the last visible index to loadMoreIfNeeded. RetryState shows an error text with a retry
 * button.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.DynamicPostFeedState
import com.example.ppim.ui.viewmodel.DynamicPostFeedTab
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

@Composable
fun DynamicPostScreen(
    onNavigateToPublish: () -> Unit,
    onNavigateToDetail: (String) -> Unit,
    onNavigateToInteractions: () -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    viewModel: DynamicPostViewModel
) {
    // The MutableState object is kept, not only delegated, so FeedTabs can read and change the
    // selection. It starts on FRIENDS and resets if the screen leaves composition.
    val selectedTabState = remember { mutableStateOf(DynamicPostFeedTab.FRIENDS) }
    var selectedTab by selectedTabState
    val friendsState by viewModel.friendsFeed.collectAsState()
    val favoritesState by viewModel.favoritesFeed.collectAsState()
    // Collected without a delegate, so the State object itself goes to TopBarActions, and reading
    // the value happens there.
    val redDot = viewModel.redDot.collectAsState()
    val message by viewModel.message.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the tab, so each switch disposes the old effect before running the new one. Going
    // from FRIENDS to favorites, the old dispose sends false, then the new effect sends false
    // again. Going back, the old dispose does nothing and the new effect sends true. Leaving the
    // screen while on friends sends false.
    DisposableEffect(selectedTab) {
        val visible = selectedTab == DynamicPostFeedTab.FRIENDS
        viewModel.setFriendsFeedVisible(visible)
        onDispose { if (visible) viewModel.setFriendsFeedVisible(false) }
    }
    // Restarts for a new tab or owner. The block runs only while RESUMED, is cancelled when the
    // lifecycle drops below it, and runs again on each return to RESUMED.
    LaunchedEffect(lifecycleOwner, selectedTab) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.observeFeedTab(selectedTab)
        }
    }
    // Runs once per new message value. A null value does nothing. clearMessage is called right
    // after showing the toast.
    LaunchedEffect(message) {
        message?.let {
            PPToastManager.showError(it)
            viewModel.clearMessage()
        }
    }
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { DynamicPostTitle() },
                    actions = {
                        with(TopBarActions(onNavigateToInteractions, onNavigateToPublish, redDot)) { Content() }
                    },
                    windowInsets = WindowInsets(0.dp),
                    expandedHeight = 48.dp
                )
                // Uses the enum ordinal, so the tab order inside FeedTabs must match the enum's
                // declaration order.
                TabRow(selectedTabIndex = selectedTab.ordinal,
                    tabs = {
                        FeedTabs(selectedTabState).Content()
                    })
            }
        },
        contentWindowInsets = WindowInsets(0.dp)
    ) { padding ->
        val state = if (selectedTab == DynamicPostFeedTab.FRIENDS) friendsState else favoritesState
        // Each tab gets its own grid state
        key(selectedTab) {
            // Every callback captures selectedTab, so refresh, paging and scroll saving always
            // target the tab now shown.
            DynamicPostWaterfall(
                tab = selectedTab,
                state = state,
                modifier = Modifier.padding(padding),
                onRefresh = { viewModel.refresh(selectedTab, userInitiated = true) },
                onLoadMore = { viewModel.loadMore(selectedTab) },
                onRememberScroll = { index, offset -> viewModel.rememberScroll(selectedTab, index, offset) },
                onDetail = onNavigateToDetail,
                onProfile = onNavigateToProfile,
                viewModel = viewModel
            )
        }
    }
}

@Composable

private fun DynamicPostWaterfall(
    tab: DynamicPostFeedTab,
    state: DynamicPostFeedState,
    modifier: Modifier,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRememberScroll: (Int, Int) -> Unit,
    onDetail: (String) -> Unit,
    onProfile: (Long) -> Unit,
    viewModel: DynamicPostViewModel
) {
    // The saved index and offset are read only when this grid state is created. Under
    // key(selectedTab) that happens on each tab switch, which restores that tab's position. Later
    // changes to state.scrollIndex do not move the grid.
    val gridState = rememberLazyStaggeredGridState(state.scrollIndex, state.scrollOffset)
    LaunchedEffect(gridState, tab) {
        // Emits each distinct index/offset pair, so every scroll step is saved. For example,
        // resting on item 6 at offset 120 calls onRememberScroll(6, 120).
        snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
            .collect { (index, offset) -> onRememberScroll(index, offset) }
    }
    // Restarts whenever paging flags or the item count change, so the check reads fresh state.
    // snapshotFlow emits on first collection, so a check also runs after each page arrives, even
    // without scrolling.
    LaunchedEffect(gridState, state.hasMore, state.loadingMore, state.items.size) {
        snapshotFlow {
            // Falls back to -1 when nothing is laid out yet.
            val lastVisibleIndex = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            lastVisibleIndex
        }.collect { lastVisibleIndex ->
            loadMoreIfNeeded(state, onLoadMore, lastVisibleIndex)
        }
    }
    PullToRefreshBox(
        isRefreshing = state.refreshIndicatorVisible,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize()
    ) {
        // Two fixed columns. The placeholder rows use FullLine span to cover both columns.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(10.dp),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Branch order decides ties with no items: loading wins over an error, and the empty
            // item shows only when neither applies.
            when {
                state.refreshing && state.items.isEmpty() -> item(
                    key = "${tab.name}_initial_loading",
                    span = StaggeredGridItemSpan.FullLine
                ) { InitialLoadingItem() }

                state.error != null && state.items.isEmpty() -> item(
                    key = "${tab.name}_initial_error",
                    span = StaggeredGridItemSpan.FullLine
                ) { RetryState(state.error, onRefresh) }

                state.items.isEmpty() -> item(
                    key = "${tab.name}_empty",
                    span = StaggeredGridItemSpan.FullLine
                ) { EmptyItem(tab) }

                else -> items(state.items, key = { it.id }) { post ->
                    DynamicPostCardItemContent(post, viewModel,onDetail, onProfile)
                }
            }
            // A footer appears only under real items. loadingMore takes priority over
            // paginationError, and with neither set there is no footer.
            if (state.items.isNotEmpty()) {
                if (state.loadingMore) {
                    item(key = "${tab.name}_loading") { LoadingMoreItem() }
                } else if (state.paginationError != null) {
                    item(key = "${tab.name}_retry") { RetryState(state.paginationError, onLoadMore) }
                }
            }
        }
    }
}

@Composable
fun RetryState(
    message: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null message falls back to a fixed default text.
        Text(
            text = message ?: "加载失败",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        TextButton(onClick = onRetry) { RetryLabel() }
    }
}

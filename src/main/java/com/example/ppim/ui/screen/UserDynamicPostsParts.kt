/*
 * Builds the top-bar pieces and the two-column grid of one user's posts. The grid shows one main
 * block, checked in this order: the posts if any exist, otherwise a spinner, an error with retry,
 * or an empty state. Below existing posts it may add a footer with either a spinner or a retry for
 * the next page. The main retry reloads with force=true, and the footer retry asks for the next
 * page.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPLoadingIndicator
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.ui.viewmodel.UserDynamicPostState

@Composable
internal fun TopBarTitle(title: String) = Text(title)

@Composable
internal fun TopBarNavigationIcon(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

/** One user's posts as the feed's two-column grid; the grid's keys are the post ids the pager reads. */
@Composable
internal fun UserDynamicPostsContent(
    ownerFeed: UserDynamicPostState?,
    gridState: LazyStaggeredGridState,
    userId: Long,
    viewModel: DynamicPostViewModel,
    onNavigateToDetail: (String) -> Unit,
    onNavigateToProfile: (Long) -> Unit
) {
    // A null feed counts as no items here, and as loading in the branch below.
    val items = ownerFeed?.items.orEmpty()
    // force=true asks for a fresh load even if a feed is already held.
    val onRetry = { viewModel.loadUserDynamicPosts(userId, force = true) }
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(10.dp),
        verticalItemSpacing = 8.dp,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when {
            // Existing posts take priority: with items present, a loading flag or an error on the
            // feed does not replace the grid with a spinner or an error.
            items.isNotEmpty() -> items(items, key = { it.id }) { DynamicPostCardItemContent(it, viewModel, onNavigateToDetail, onNavigateToProfile) }
            ownerFeed == null || ownerFeed.loading -> item(key = "loading", span = StaggeredGridItemSpan.FullLine) { PPLoadingIndicator() }
            ownerFeed.error != null -> item(key = "error", span = StaggeredGridItemSpan.FullLine) { RetryState(ownerFeed.error, onRetry) }
            else -> item(key = "empty", span = StaggeredGridItemSpan.FullLine) { PPEmptyState(title = "还没有动态", icon = "📷") }
        }
        // The footer appears only under existing posts. loadingMore is checked first, so if a
        // pagination error is also set, the spinner shows and the retry does not.
        if (items.isNotEmpty() && ownerFeed != null) {
            if (ownerFeed.loadingMore) item(key = "more", span = StaggeredGridItemSpan.FullLine) { PPLoadingIndicator() }
            else if (ownerFeed.paginationError != null) item(key = "retry", span = StaggeredGridItemSpan.FullLine) {
                RetryState(ownerFeed.paginationError, { viewModel.loadMoreUserDynamicPosts(userId) })
            }
        }
    }
}

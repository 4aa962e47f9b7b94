/*
 * Shows a paged list of interactions on the user's posts, read from four state flows on a shared
 * DynamicPostViewModel. On entry the screen asks for the first page and marks itself visible until
 * it leaves composition. Scrolling near the end requests further pages with reset = false. Each
 * row sends post clicks and profile clicks back to the caller through the two navigation
 * callbacks.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.util.TimeUtils

/**
 * Chooses one of four bodies from loading, error and list state: a centred spinner, an error with
 * retry, an empty message, or the list with a footer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DynamicPostInteractionsScreen(
    onBack: () -> Unit,
    onNavigateToDetail: (String) -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    viewModel: DynamicPostViewModel
) {
    // Each collected flow triggers recomposition on change, so the branches and the paging check
    // below always see the ViewModel's latest values.
    val interactions by viewModel.interactions.collectAsState()
    val loading by viewModel.interactionsLoading.collectAsState()
    val error by viewModel.interactionsError.collectAsState()
    val hasMore by viewModel.interactionsHasMore.collectAsState()
    val listState = rememberLazyListState()

    // Runs once per entry into composition and calls loadInteractions with its default arguments,
    // while later pages pass reset = false explicitly.
    LaunchedEffect(Unit) {
        viewModel.loadInteractions()
    }

    // The flag is true exactly while this screen is composed, because onDispose resets it when the
    // user navigates away.
    DisposableEffect(Unit) {
        viewModel.setInteractionsVisible(true)
        onDispose { viewModel.setInteractionsVisible(false) }
    }

    // Load the next page once the last visible item comes within a few rows of the end
    LaunchedEffect(listState, hasMore, loading, interactions.size) {
        // The effect's keys restart collection when hasMore, loading or the item count change, and
        // snapshotFlow then re-emits the current index, so the check reruns after a page arrives
        // without any new scroll. With 20 items, lastIndex is 19, so reaching index 16 loads more.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex >= interactions.lastIndex - 3 && hasMore && !loading && error == null) {
                    viewModel.loadInteractions(reset = false)
                }
            }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("互动消息") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: a spinner wins over an error while the list is empty, and an
            // error wins over the empty message.
            when {
                loading && interactions.isEmpty() -> {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                error != null && interactions.isEmpty() -> {
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The elvis is needed because a delegated state property cannot be
                        // smart-cast, even inside the non-null branch.
                        Text(error ?: "加载失败")
                        // Retries with the same default call as the first load, since no page has
                        // been shown yet.
                        TextButton(onClick = { viewModel.loadInteractions() }) {
                            Text("重试")
                        }
                    }
                }
                interactions.isEmpty() -> {
                    Text(
                        "还没有互动消息",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                else -> {
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        // Keying rows by id keeps each row's identity when pages are appended;
                        // LazyColumn requires these keys to be unique.
                        items(interactions, key = { it.id }) { item ->
                            InteractionRow(
                                item = item,
                                onClick = { onNavigateToDetail(item.dynamic_post_id) },
                                onProfileClick = { onNavigateToProfile(item.actor_id) },
                                viewModel = viewModel
                            )
                            HorizontalDivider(
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
                            )
                        }
                        // The footer shows a spinner while a page loads, otherwise a retry button
                        // if the last request failed; the retry continues paging with reset =
                        // false instead of starting over.
                        if (loading) {
                            item(key = "loading") {
                                Box(
                                    Modifier.fillMaxWidth().padding(14.dp),
                                    contentAlignment = Alignment.Center
                                ) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }
                            }
                        } else if (error != null) {
                            item(key = "retry") {
                                TextButton(onClick = { viewModel.loadInteractions(reset = false) }) {
                                    Text("重试加载互动消息")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one interaction: avatar, actor name and action label on the left, and the time on the
 * right.
 */
@Composable
private fun InteractionRow(
    item: DynamicPostInteractionItem,
    onClick: () -> Unit,
    onProfileClick: () -> Unit,
    viewModel: DynamicPostViewModel
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar and the name open the actor's profile, while a click elsewhere on the row
        // opens the post.
        PPAvatar(name = item.actor_name, avatarUrl = item.actor_avatar, size = 40.dp, onClick = onProfileClick, configManager = viewModel.configManager)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.actor_name, modifier = Modifier.clickable(onClick = onProfileClick), style = MaterialTheme.typography.titleSmall)
            // Action 1 gives the "liked your post" label, and every other value falls back to the
            // "commented on your post" label.
            Text(if (item.action == 1) "赞了你的动态" else "评论了你的动态", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Formats the interaction's timestamp with the same helper used for conversation times.
        Text(TimeUtils.formatConversationTime(item.created_at), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

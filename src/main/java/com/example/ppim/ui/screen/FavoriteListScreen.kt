/*
 * Renders the favorites screen by collecting paged items, loading flags, error text, the selected
 * category and the search keyword from the view model's state flows. Search input, category chips,
 * row taps and deletions are sent back to the view model. The first load is requested once on
 * entry, and later pages are requested when the list scrolls near its end. Errors appear as a
 * toast and are then cleared. Each row can be swiped left to reveal a delete button, and its text
 * comes from the item's origin metadata plus two local helpers for content type and timestamp.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.FavoriteListItem
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPListItem
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.Error
import com.example.ppim.ui.viewmodel.FavoriteViewModel
import kotlin.math.roundToInt

@Composable
fun FavoriteListScreen(
    onBack: () -> Unit,
    onNavigateToDetail: (favoriteId: String) -> Unit,
    viewModel: FavoriteViewModel = hiltViewModel()
) {
    // These are property delegates over State objects, so the long-lived scroll effect below reads
    // the current hasMore and isLoadingMore each time layout changes, not the values from its
    // first run.
    val items by viewModel.items.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val errorMsg by viewModel.errorMsg.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val keyword by viewModel.keyword.collectAsState()

    val listState = rememberLazyListState()

    // Keyed on Unit, so the initial load runs once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    LaunchedEffect(listState) {
        // snapshotFlow emits a new layout snapshot whenever scrolling or item changes alter what
        // is laid out.
        snapshotFlow { listState.layoutInfo }.collect { layoutInfo ->
            val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = layoutInfo.totalItemsCount
            // This fires when the last visible index is within the final three. For example, with
            // 20 items (indices 0 to 19), loadMore runs once index 17 is visible. Repeat calls
            // during one fetch are held back only by isLoadingMore.
            if (total > 0 && lastVisible >= total - 3 && hasMore && !isLoadingMore) {
                viewModel.loadMore()
            }
        }
    }

    // Keyed on the message value, so each new non-null message shows one toast and null is
    // skipped.
    LaunchedEffect(errorMsg) {
        errorMsg?.let {
            PPToastManager.showError(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            PPTopBar(title = "我的收藏", showBack = true, onBack = onBack)
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // 搜索框
            PPSearchBar(
                query = keyword,
                onQueryChange = { viewModel.search(it) },
                placeholder = "搜索收藏",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS)
            )

            // 分类筛选 Tab
            val categories = listOf("" to "全部", "text" to "文字", "media" to "媒体", "file" to "文件", "link" to "链接")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = Dimensions.pagePaddingHorizontal)
                    .padding(bottom = Dimensions.spaceXS),
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)
            ) {
                // The empty-string key stands for all categories. A chip is shown selected when
                // its key equals the view model's selectedCategory.
                categories.forEach { (key, label) ->
                    FilterChip(
                        selected = selectedCategory == key,
                        onClick = { viewModel.selectCategory(key) },
                        label = { Text(label) }
                    )
                }
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // The loading spinner takes priority, so stale items are hidden during a full
                // load. An empty list shows the empty state only after loading ends.
                when {
                    isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    items.isEmpty() -> PPEmptyState(
                        title = "暂无收藏",
                        icon = "⭐"
                    )
                    else -> LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        // Rows are keyed by item.id, so the swipe state stays with the right item
                        // when the list shifts. LazyColumn rejects duplicate keys, so ids must be
                        // unique.
                        itemsIndexed(items, key = { _, item -> item.id }) { _, item ->
                            SwipeableFavoriteItem(
                                item = item,
                                configManager = viewModel.configManager,
                                onClick = { onNavigateToDetail(item.id) },
                                onDelete = { viewModel.removeFavorite(item.id) }
                            )
                        }
                        // This footer row is counted in totalItemsCount, which the scroll check
                        // above uses.
                        if (isLoadingMore) {
                            item {
                                Box(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = Dimensions.spaceM),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(modifier = Modifier.size(Dimensions.iconS), strokeWidth = Dimensions.borderThick)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SwipeableFavoriteItem(
    item: FavoriteListItem,
    configManager: ConfigManager,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The offset runs from -deleteWidthPx (fully open) to 0 (closed). offsetX is the target that
    // gestures set, and animatedOffsetX follows it smoothly.
    val deleteWidth = 80.dp
    val deleteWidthPx = with(LocalDensity.current) { deleteWidth.toPx() }
    var offsetX by remember { mutableStateOf(0f) }
    val animatedOffsetX by animateFloatAsState(targetValue = offsetX, label = "swipe")

    // The delete button is drawn first, so the opaque content layer covers it until that layer
    // slides left.
    Box(modifier = Modifier.fillMaxWidth()) {
        // 删除按钮（右侧）
        Surface(
            onClick = { offsetX = 0f; onDelete() },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(deleteWidth)
                .fillMaxHeight(),
            color = Error
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("删除", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium)
            }
        }

        // 内容层
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(animatedOffsetX.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(Unit) {
                    // Dragging moves offsetX directly, clamped to the allowed range. On release
                    // the row snaps open or shut at half the button width. At density 2,
                    // deleteWidthPx is 160: a release at -90 opens to -160, while -70 closes to 0.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            offsetX = if (offsetX < -deleteWidthPx / 2) -deleteWidthPx else 0f
                        },
                        onDragCancel = { offsetX = 0f }
                    ) { _, dragAmount ->
                        offsetX = (offsetX + dragAmount).coerceIn(-deleteWidthPx, 0f)
                    }
                }
        ) {
            // Only conv_type 0 gets the private-chat label; every other value is labelled as a
            // group chat.
            val chatLabel = if (item.origin_meta.conv_type == 0) "私聊" else "群聊"
            // When source_name is null, the sender's name is used instead for both the title and
            // the avatar name.
            val sourceName = item.origin_meta.source_name ?: item.origin_meta.from_name
            PPListItem(
                title = "$chatLabel · $sourceName",
                subtitle = "${item.origin_meta.from_name}: ${item.preview.summary.ifBlank { contentTypeLabel(item.content_type) }}",
                leadingAvatarAssetKey = item.origin_meta.source_avatar_key,
                manager = configManager,
                leadingAvatarName = sourceName,
                tertiaryText = formatFavTs(item.origin_meta.origin_at),
                onClick = { if (offsetX != 0f) offsetX = 0f else onClick() }
            )
        }
    }
}

/**
 * Turns a content type code into a bracketed label, used only when the preview summary is blank.
 * Codes 0 and 4, and any unknown code, get the generic message label.
 */
private fun contentTypeLabel(type: Int) = when (type) {
    1 -> "[媒体]"; 2 -> "[文件]"; 3 -> "[语音]"; 6 -> "[系统通知]"; 5 -> "[名片]"
    else -> "[消息]"
}

/**
 * Picks a date format by the item's age. Two hours ago shows "HH:mm", three days ago shows the
 * weekday in Chinese, and anything older shows "MM/dd". A timestamp in the future gives a negative
 * diff and so uses "HH:mm". A new formatter is built on each call, in the default time zone.
 */
private fun formatFavTs(ms: Long): String {
    val now = System.currentTimeMillis()
    val date = java.util.Date(ms)
    val diff = now - ms
    return when {
        // The limits are Int products, 86,400,000 and 604,800,000, which both fit in Int and are
        // widened to Long for the comparison with diff.
        diff < 24 * 3600_000 -> java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(date)
        diff < 7 * 24 * 3600_000 -> java.text.SimpleDateFormat("E", java.util.Locale.CHINESE).format(date)
        else -> java.text.SimpleDateFormat("MM/dd", java.util.Locale.getDefault()).format(date)
    }
}

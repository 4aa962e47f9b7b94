/*
 * Shows one post's detail. It collects detail state, mutation flags, friends and messages from the
 * view model, and loads the post again whenever postId changes. A Scaffold holds the author's
 * menu, a bottom action row and a lazy list of media, post body, comments and comment paging.
 * Plain remembered flags drive the overlays: the media viewer, the report dialog, the delete
 * confirmation and the visibility dialog. The comment text, reply target and screenActive flag are
 * shared with the action row and the comment items, which read and write them.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import com.example.ppim.ui.components.DynamicPostVisibilityDialog
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPLoadingState
import com.example.ppim.ui.components.PPMediaItem
import com.example.ppim.ui.components.PPMediaPager
import com.example.ppim.ui.components.PPMediaType
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.components.ReportDialogHost
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

/**
 * 动态详情: media pager, the post, its comments and the comment/like/favorite row. The author's
 * menu deletes the post or changes who can see it.
 */
@Composable
fun DynamicPostDetailScreen(
    postId: String,
    onBack: () -> Unit,
    onAvatarClick: (Long) -> Unit,
    viewModel: DynamicPostViewModel
) {
    // The State object itself is kept so it can be passed to the comments retry item. state is the
    // snapshot read for this composition.
    val stateDelegate = viewModel.detail.collectAsState()
    val state = stateDelegate.value
    val item = state.item
    // These flags stay as State objects rather than delegated values, so the action row reads them
    // itself.
    val commenting = viewModel.commenting.collectAsState()
    val likeMutating = viewModel.likeMutating.collectAsState()
    val favoriteMutating = viewModel.favoriteMutating.collectAsState()
    val friends by viewModel.friends.collectAsState()
    val message by viewModel.message.collectAsState()
    // Shared with the action row and the disposable below. It is set back to true each time postId
    // changes.
    val screenActive = remember { mutableStateOf(true) }
    val commentText = remember { mutableStateOf("") }
    // Null when not replying to anyone. The second element is the name shown in the reply hint.
    val replyTo = remember { mutableStateOf<Pair<String, String>?>(null) }
    val reportTarget = remember { mutableStateOf<ReportTarget?>(null) }
    // -1 means no viewer is open. Any index inside item.media opens the full-screen pager below.
    val previewIndex = remember { mutableIntStateOf(-1) }
    var menuExpanded by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showVisibility by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Keyed on postId, so moving to another post cancels the old load and starts a new one.
    LaunchedEffect(postId) { viewModel.loadDetail(postId) }
    // Also keyed on postId. The returned disposable gets the same screenActive state and the view
    // model, and it is disposed when the screen leaves or postId changes.
    DisposableEffect(postId) {
        screenActive.value = true
        ScreenActiveDisposable(screenActive, viewModel)
    }
    // Runs again each time message changes. A non-null message is shown as an error toast and then
    // cleared through the view model, so it is handled once.
    LaunchedEffect(message) {
        message?.let {
            PPToastManager.showError(it)
            viewModel.clearMessage()
        }
    }
    // False while the post has not loaded, so the author menu stays hidden until then.
    val isAuthor = item != null && item.user_id == viewModel.currentUserId
    Scaffold(
        topBar = {
            PPTopBar(title = "动态详情", showBack = true, onBack = onBack, actions = {
                if (isAuthor) Box {
                    // Opens the author menu with its two actions.
                    IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                        // Friends are requested before the dialog opens so the dialog's list can
                        // fill as they arrive.
                        DropdownMenuItem(text = { Text("谁可以看") }, onClick = {
                            menuExpanded = false
                            viewModel.loadFriends()
                            showVisibility = true
                        })
                        // This only raises the confirmation flag. Deletion happens in the dialog's
                        // onConfirm.
                        DropdownMenuItem(text = { Text("删除", color = MaterialTheme.colorScheme.error) }, onClick = {
                            menuExpanded = false
                            confirmDelete = true
                        })
                    }
                }
            })
        },
        bottomBar = {
            if (item != null) DynamicPostDetailActionRow(
                viewModel, screenActive, focusManager, item, commentText, replyTo, commenting, likeMutating, favoriteMutating
            )
        }
    ) { padding ->
        when {
            // An error shows a retry only while no post is loaded. Once an item exists, the body
            // shows the content even if state.error is set.
            item == null && state.error != null -> RetryState(state.error, { viewModel.loadDetail(postId) }, Modifier.padding(padding))
            // No item and no error means the first load is still running.
            item == null -> PPLoadingState(Modifier.padding(padding))
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // The media page is added only when the post has media, so the pager never gets an
                // empty list from here.
                if (item.media.isNotEmpty()) item(key = "media") { DynamicPostMediaPage(item, viewModel, previewIndex) }
                // DynamicPostDetailItemContent returns a content function, which is called with
                // this list item scope.
                item(key = "post") { DynamicPostDetailItemContent(item, viewModel, onAvatarClick)(this) }
                val comments = state.comments
                // Comments are keyed by id. Compose requires keys to be unique among a list's
                // items.
                items(comments.size, key = { comments[it].id }) {
                    CommentItemContent(comments, viewModel, item, onAvatarClick, replyTo, reportTarget)(this, it)
                }
                // A comments error replaces the load-more button. The button shows only when there
                // is no error and more pages exist.
                if (state.commentsError != null) item(key = "retry") { DetailRetryItem(viewModel, postId, stateDelegate)(this) }
                else if (state.commentsHasMore) item(key = "more") {
                    // Disabled while a page is loading, so repeated taps don't request the same
                    // page twice.
                    TextButton(onClick = { viewModel.loadComments(postId) }, enabled = !state.commentsLoading, modifier = Modifier.fillMaxWidth()) {
                        Text(if (state.commentsLoading) "加载中..." else "查看更多评论")
                    }
                }
            }
        }
    }
    // The viewer opens only when both the post and a valid index are present. Dismissing it sets
    // the index back to -1.
    if (item != null && previewIndex.intValue in item.media.indices) {
        // Media without a storage_key are left out of the viewer, so initialPage counts only keyed
        // items before the tapped index. Example: media A(key), B(no key), C(key) with
        // previewIndex 2 gives take(2) = A, B and count 1, which is C in the filtered list A, C.
        PPMediaPager(
            items = item.media.mapNotNull { media ->
                media.storage_key?.let {
                    // A video's preview image falls back from cover_storage_key to thumbnail_key.
                    PPMediaItem(if (media.type == "video") PPMediaType.VIDEO else PPMediaType.IMAGE, it, media.cover_storage_key ?: media.thumbnail_key)
                }
            },
            initialPage = item.media.take(previewIndex.intValue).count { it.storage_key != null },
            configManager = viewModel.configManager,
            onDismiss = { previewIndex.intValue = -1 }
        )
    }
    // The host always gets the current target. Dismissing it resets the target to null.
    ReportDialogHost(target = reportTarget.value, onDismiss = { reportTarget.value = null })
    // onConfirm closes the dialog first, then asks the view model to delete. onBack is passed as
    // the completion callback rather than called here.
    if (confirmDelete) PPConfirmDialog(
        title = "删除动态",
        message = "删除后无法恢复，确定删除这条动态吗？",
        onConfirm = {
            confirmDelete = false
            viewModel.deleteDynamicPost(postId) { onBack() }
        },
        onDismiss = { confirmDelete = false },
        isDestructive = true
    )
    // Shown only while the flag is set and a post is loaded.
    if (showVisibility && item != null) {
        // When visibility is 3, the preselection comes from exclude_user_ids. For any other value
        // it comes from visible_user_ids.
        val selectedIds = if (item.visibility == 3) item.exclude_user_ids else item.visible_user_ids
        // The initial selection keeps only friends whose id, widened to Long, is in that list. A
        // null list selects nobody. On confirm, the chosen friends are mapped back to Long ids for
        // updateVisibility.
        DynamicPostVisibilityDialog(
            friends = friends,
            configManager = viewModel.configManager,
            initialMode = item.visibility,
            initialSelected = friends.filter { selectedIds.orEmpty().contains(it.id.toLong()) },
            onDismiss = { showVisibility = false },
            onConfirm = { mode, visible, excluded ->
                showVisibility = false
                viewModel.updateVisibility(postId, mode, visible.map { it.id.toLong() }, excluded.map { it.id.toLong() })
            }
        )
    }
}

/*
 * Lays out the bottom bar of the post detail screen: a comment field with a send button, then like
 * and favorite toggles. The caller owns all state (text, reply target, busy flags), and the row
 * only reads or writes it. Sending goes through viewModel.comment. Its callback clears the text,
 * the reply target and focus only when shouldFinishDynamicPostCommentInput accepts the send result
 * and the screen's active flag. Each button is disabled while its own request flag is true, so
 * repeated taps cannot start a second request.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.util.bottomSafePadding
import kotlin.text.Charsets

@Composable
fun DynamicPostDetailActionRow(
    viewModel: DynamicPostViewModel,
    screenActive: MutableState<Boolean>,
    focusManager: FocusManager,
    item: DynamicPostDetailItem,
    commentText: MutableState<String>,
    replyTo: MutableState<Pair<String, String>?>,
    commenting: State<Boolean>,
    likeMutating: State<Boolean>,
    favoriteMutating: State<Boolean>
) {
    Row(
        Modifier.fillMaxWidth().bottomSafePadding().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Input that would exceed 10000 UTF-8 bytes is ignored
        OutlinedTextField(value = commentText.value, onValueChange = remember { { if (it.toByteArray(Charsets.UTF_8).size <= 10000) commentText.value = it } }, modifier = Modifier.weight(1f), placeholder = { DynamicPostDetailReplyHint(replyTo) }, maxLines = 3)
        // Enabled only for non-blank text with no comment in flight. The remembered lambda still
        // sees current text and reply target because it reads the MutableState values at click
        // time rather than capturing them.
        IconButton(enabled = commentText.value.isNotBlank() && !commenting.value, onClick = remember(viewModel, screenActive, focusManager) { {
            // The first element of replyTo is passed as the reply target, and null means a
            // top-level comment.
            viewModel.comment(commentText.value, replyTo.value?.first) { commentSent ->
                if (shouldFinishDynamicPostCommentInput(commentSent, screenActive.value)) {
                    // Resetting the reply target also returns the placeholder hint to its
                    // non-reply form.
                    commentText.value = ""; replyTo.value = null; focusManager.clearFocus()
                }
            }
        } }, content = { Icon(Icons.Filled.Send, contentDescription = null) })
        // The author may only remove a favorite from their own post, not add one
        val sameUserExtraHintEnabled = item.user_id == viewModel.currentUserId && !item.favorited
        // Icon, tint and accessibility label all follow item.liked. The click is a remembered
        // method reference, so it is recreated only when viewModel changes.
        IconButton(enabled = !likeMutating.value, onClick = remember(viewModel) { viewModel::toggleLike }, content = { Icon(imageVector = if (item.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, contentDescription = if (item.liked) "取消点赞" else "点赞", tint = if (item.liked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) })
        // Besides an in-flight request, this also disables the button when the post is the
        // viewer's own and not yet favorited.
        IconButton(enabled = !favoriteMutating.value && !sameUserExtraHintEnabled, onClick = remember(viewModel) { viewModel::toggleFavorite }, content = { Icon(imageVector = if (item.favorited) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder, contentDescription = if (item.favorited) "取消收藏" else "收藏") })
    }
}

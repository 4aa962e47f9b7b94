/*
 * Renders one comment from the held list as a CommentRow, picked by index. Reply and report clicks
 * do not act directly: they write into the replyTo and reportTarget states that the caller passes
 * in and owns. Delete clicks go to the view model, and profile clicks go to the navigation
 * callback.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

internal class CommentItemContent(
    private val items: List<DynamicPostComment>,
    private val viewModel: DynamicPostViewModel,
    private val item: DynamicPostDetailItem,
    private val onNavigateToProfile: (Long) -> Unit,
    private val replyTo: MutableState<Pair<String, String>?>,
    private val reportTarget: MutableState<ReportTarget?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, because an index out of range throws.
        val comment = items[i]
        val commentTarget = reportTargetForDynamicPostComment(
            commentId = comment.id,
            commentUserId = comment.user_id,
            currentUserId = viewModel.currentUserId
        )
        // The comment's author and the post's author may both delete it
        val canDeleteComment = comment.user_id == viewModel.currentUserId || item.user_id == viewModel.currentUserId

        // The remember keys rebuild each callback only when its inputs change, so CommentRow gets
        // the same lambda instances across recompositions.
        val onProfileClick = remember(onNavigateToProfile, comment) {
            { onNavigateToProfile(comment.user_id) }
        }
        val onReplyClick = remember(comment) {
            { replyTo.value = comment.id to comment.user_name }
        }
        val onDeleteClick = remember(viewModel, comment) {
            { viewModel.deleteComment(comment.id) }
        }
        val hasCommentTarget = commentTarget != null
        // The trailing Unit makes the lambda type () -> Unit rather than returning Unit?. A null
        // target makes the click do nothing, and canReport is false in that case anyway.
        val onReportClick = remember(commentTarget) {
            { commentTarget?.let { reportTarget.value = it }; Unit }
        }

        CommentRow(
            comment = comment,
            canDelete = canDeleteComment,
            onProfileClick = onProfileClick,
            onReplyClick = onReplyClick,
            onDeleteClick = onDeleteClick,
            canReport = hasCommentTarget,
            onReportClick = onReportClick,
            configManager = viewModel.configManager
        )
    }
}

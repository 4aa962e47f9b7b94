/*
 * Renders the retry control shown after loading a post's comments fails, passing the error and a
 * callback that reloads them.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.ppim.ui.viewmodel.DynamicPostDetailState
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

internal class DetailRetryItem(
    private val viewModel: DynamicPostViewModel,
    private val dynamicPostId: String,
    private val stateDelegate: State<DynamicPostDetailState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val state = stateDelegate.value
        // The callback reads stateDelegate when clicked, not the state captured here, so the
        // empty-list flag reflects the comments present at the moment retry is pressed.
        val onRetry = remember(viewModel, dynamicPostId, stateDelegate) {
            { viewModel.loadComments(dynamicPostId, stateDelegate.value.comments.isEmpty()) }
        }
        DetailRetry(state.commentsError, onRetry)
    }
}

package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ppim.ui.viewmodel.DynamicPostFeedState

private class RetryItem(
    private val state: DynamicPostFeedState,
    private val onRefresh: () -> Unit,
) {
    @Composable
    fun LazyStaggeredGridItemScope.Content() {
        RetryState(
            message = state.error,
            onRetry = onRefresh,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

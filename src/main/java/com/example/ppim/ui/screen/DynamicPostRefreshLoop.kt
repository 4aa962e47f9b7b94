package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import com.example.ppim.ui.viewmodel.DynamicPostFeedTab
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

private class DynamicPostRefreshLoop(
    private val viewModel: DynamicPostViewModel,
    private val selectedTab: MutableState<DynamicPostFeedTab>,
) {
    suspend fun CoroutineScope.invoke() {
        viewModel.ensureLoaded(readSelectedTab(selectedTab))
        if (readSelectedTab(selectedTab) == DynamicPostFeedTab.FAVORITES) {
            viewModel.loadRedDot()
        }
        // Keep the effect alive until it is cancelled.
        awaitCancellation()
    }
}

package com.example.ppim.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

private class FriendsFeedDisposer(
    private val visible: Boolean,
    private val viewModel: DynamicPostViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (visible) {
            viewModel.setFriendsFeedVisible(false)
        }
    }
}

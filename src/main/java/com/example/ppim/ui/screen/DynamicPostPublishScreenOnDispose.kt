/*
 * Cleanup that runs when its effect is disposed: it marks the screen inactive, then discards the
 * view model's draft.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.ppim.ui.viewmodel.DynamicPostViewModel

class DynamicPostPublishScreenOnDispose(
    private val screenActive: MutableState<Boolean>,
    private val viewModel: DynamicPostViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        screenActive.value = false
        viewModel.clearDraft()
    }
}

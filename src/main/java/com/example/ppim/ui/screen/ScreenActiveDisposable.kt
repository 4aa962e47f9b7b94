/*
 * Cleanup result for a disposable effect: when disposed, it first marks the screen inactive and
 * then calls clearDetail on the view model.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.example.ppim.ui.viewmodel.DynamicPostViewModel

internal class ScreenActiveDisposable(
    private val screenActive: MutableState<Boolean>,
    private val viewModel: DynamicPostViewModel
) : DisposableEffectResult {
    override fun dispose() {
        screenActive.value = false
        viewModel.clearDetail()
    }
}

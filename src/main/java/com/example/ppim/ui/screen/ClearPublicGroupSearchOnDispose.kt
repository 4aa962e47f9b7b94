package com.example.ppim.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * Clears the public group search results when the effect is disposed.
 */
internal class ClearPublicGroupSearchOnDispose(private val viewModel: GroupViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change, dropping old search results.
        this.viewModel.clearPublicGroupSearch();
    }
}

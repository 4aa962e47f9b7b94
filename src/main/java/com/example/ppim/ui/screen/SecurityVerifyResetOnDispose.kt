/*
 * Returned from a DisposableEffect; disposing it clears the view model's security-verify state.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.example.ppim.ui.viewmodel.SettingsViewModel

class SecurityVerifyResetOnDispose(
    private val viewModel: SettingsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.resetSecurityVerifyState()
    }
}

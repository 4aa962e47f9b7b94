package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

/**
 * Collects the result of loadTeenMode() and updates teen mode state.
 */
internal class TeenModeLoaded(
    private val viewModel: SettingsViewModel
) {
    /**
     * Sets the value before clearing the loading flag, so loading ends with the loaded value
     * already in place.
     */
    suspend operator fun invoke(isEnabled: Boolean) {
        viewModel._teenMode.value = isEnabled
        viewModel._teenModeLoading.value = false
        L.d("SETTINGS: Teen mode loaded: $isEnabled")
    }
}

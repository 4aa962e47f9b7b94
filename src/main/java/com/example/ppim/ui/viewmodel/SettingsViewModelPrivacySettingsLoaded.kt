/*
 * Publishes the loaded privacy settings to view model state, clears the loading flag and logs the
 * load.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.util.L

internal fun SettingsViewModel.onPrivacySettingsLoaded(dto: PrivacySettingsDto) {
    _privacySettings.value = dto
    _privacyLoading.value = false
    L.d("SETTINGS: Privacy loaded")
}

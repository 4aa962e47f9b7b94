package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.TrustedDeviceListDto

/**
 * Collects the result of loadTrustedDevices() and updates trusted device state.
 */
internal class TrustedDevicesLoaded(
    private val viewModel: SettingsViewModel
) {
    suspend operator fun invoke(response: TrustedDeviceListDto) {
        // A null items field becomes an empty list, so this update never stores null.
        viewModel._trustedDevices.value = response.items ?: emptyList()
        viewModel._trustedDevicesLoading.value = false
    }
}

/*
 * Packages removal of one trusted device as a no-argument callback. Invoking it asks the view
 * model to remove that device's key and reports the outcome through toasts.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.TrustedDeviceDto
import com.example.ppim.ui.viewmodel.SettingsViewModel

internal class RemoveTrustedDeviceAction(
    private val viewModel: SettingsViewModel,
    private val device: TrustedDeviceDto
) : () -> Unit {
    override fun invoke() {
        viewModel.removeTrustedDevice(
            deviceKey = device.device_key,
            onSuccess = RemoveTrustedDeviceSuccess,
            onError = RemoveTrustedDeviceError
        )
    }
}

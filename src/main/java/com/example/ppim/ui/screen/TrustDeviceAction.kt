/*
 * A no-argument callable that asks the view model to trust this device by its device_key. It sends
 * the outcome to the shared toast callbacks.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.LoginDeviceDto
import com.example.ppim.ui.viewmodel.SettingsViewModel

internal class TrustDeviceAction(
    private val viewModel: SettingsViewModel,
    private val device: LoginDeviceDto,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addTrustedDevice(
            deviceKey = device.device_key,
            onSuccess = TrustDeviceSuccessCallback,
            onError = TrustDeviceErrorCallback,
        )
    }
}

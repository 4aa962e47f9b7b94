/*
 * Draws one login-device row: the device at the given index goes to DeviceCard with a revoke
 * action bound to it, and a spacer follows every row, the last one included.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.ppim.data.remote.dto.LoginDeviceDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

class LoginDeviceItem(
    private val items: List<LoginDeviceDto>,
    private val viewModel: SettingsViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index]
        // The action is remembered per view model and device pair, so a row showing a different
        // device gets a new action.
        DeviceCard(
            device = device,
            onRevoke = remember(viewModel, device) { TrustDeviceAction(viewModel, device) }
        )
        Spacer(modifier = Modifier.height(Dimensions.spaceM))
    }
}

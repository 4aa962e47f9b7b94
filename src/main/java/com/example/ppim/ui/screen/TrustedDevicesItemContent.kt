/*
 * Renders one row of the trusted-device list. It looks up the device by index, builds its remove
 * callback, and draws the device's card followed by a spacer.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.TrustedDeviceDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

internal class TrustedDevicesItemContent(
    private val items: List<TrustedDeviceDto>,
    private val viewModel: SettingsViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val device = items[index]
        // The callback is remembered per view model and device, so recomposition gives the card
        // the same callback object instead of a new one each time.
        val onRemove = remember(viewModel, device) {
            RemoveTrustedDeviceAction(viewModel, device)
        }
        TrustedDeviceCard(device = device, onRemove = onRemove)
        Spacer(modifier = Modifier.height(Dimensions.spaceM))
    }
}

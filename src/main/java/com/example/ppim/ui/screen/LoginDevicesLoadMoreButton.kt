/*
 * Draws a full-width button that asks the view model for more devices. It reads a shared loading
 * state to disable itself and to change its content while a load is running.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

internal class LoginDevicesLoadMoreButton(
    private val viewModel: SettingsViewModel,
    private val isLoading: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Disabled while loading, so taps made during a load do not issue another
        // loadDevices(true) call.
        TextButton(
            onClick = { viewModel.loadDevices(true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loginDevicesPageIsLoading(isLoading)
        ) {
            // While loading, a 16 dp spinner and a small gap come before the label; otherwise only
            // the label is shown.
            if (loginDevicesPageIsLoading(isLoading)) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(Dimensions.spaceS))
            }
            // Uses the same loading check as the enabled flag, so the label and the disabled state
            // change together.
            Text(if (loginDevicesPageIsLoading(isLoading)) "加载中..." else "加载更多")
        }
    }
}

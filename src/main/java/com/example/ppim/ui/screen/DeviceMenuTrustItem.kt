/*
 * A dropdown menu entry whose click closes the menu by clearing menuExpanded and then runs
 * onMarkTrusted.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DeviceMenuTrustItem(
    private val onMarkTrusted: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = AccountSecurityPieces.trustDeviceText,
            onClick = remember(onMarkTrusted) { { onTrustedClick() } },
            leadingIcon = AccountSecurityPieces.trustDeviceIcon,
        )
    }

    private fun onTrustedClick() {
        // The menu is collapsed before onMarkTrusted starts its work.
        menuExpanded.value = false
        onMarkTrusted()
    }
}

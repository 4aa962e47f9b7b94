/*
 * Error callback for trusted-device removal that shows the given message as an error toast.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

internal object RemoveTrustedDeviceError : (String) -> Unit {
    override fun invoke(err: String) {
        PPToastManager.showError(err)
    }
}

/*
 * Shows the error message passed by the view model as an error toast.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

internal object TrustDeviceErrorCallback : Function1<String, Unit> {
    override fun invoke(err: String) {
        PPToastManager.showError(err)
    }
}

/*
 * Shows a success toast only when a message arrives; a null message shows nothing.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

internal object TrustDeviceSuccessCallback : Function1<String?, Unit> {
    override fun invoke(msg: String?) {
        msg?.let { PPToastManager.showSuccess(it) }
    }
}

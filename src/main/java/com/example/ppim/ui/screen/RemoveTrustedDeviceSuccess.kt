/*
 * Success callback for device removal that toasts the message, or does nothing when it is null.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

internal object RemoveTrustedDeviceSuccess : (String?) -> Unit {
    override fun invoke(msg: String?) {
        msg?.let { PPToastManager.showSuccess(it) }
    }
}

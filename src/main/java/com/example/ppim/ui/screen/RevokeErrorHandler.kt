/*
 * Shows each revoke error string as an error toast and does nothing else.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

internal object RevokeErrorHandler : (String) -> Unit {
    override fun invoke(error: String) {
        PPToastManager.showError(error)
    }
}

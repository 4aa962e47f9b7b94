/*
 * Shows the failure message from a kick request as an error toast.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

object KickMemberErrorToast : (String) -> Unit {
    override fun invoke(msg: String) { PPToastManager.showError(msg) }
}

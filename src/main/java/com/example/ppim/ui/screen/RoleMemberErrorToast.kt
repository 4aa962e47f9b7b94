/*
 * Shows the failure message from a role change as an error toast.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

object RoleMemberErrorToast : (String) -> Unit {
    override fun invoke(msg: String) { PPToastManager.showError(msg) }
}

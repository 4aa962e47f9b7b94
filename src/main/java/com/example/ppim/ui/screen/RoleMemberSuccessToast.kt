/*
 * Shows a success toast after a role change only when a message is given; null shows nothing.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

object RoleMemberSuccessToast : (String?) -> Unit {
    override fun invoke(msg: String?) { msg?.let { PPToastManager.showSuccess(it) } }
}

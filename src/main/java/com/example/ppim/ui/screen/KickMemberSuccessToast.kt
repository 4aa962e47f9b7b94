/*
 * Shows a success toast after a kick only when a message is given; a null message shows nothing.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager

object KickMemberSuccessToast : (String?) -> Unit {
    override fun invoke(msg: String?) { msg?.let { PPToastManager.showSuccess(it) } }
}

/*
 * Callback bound to one message. Given the message's on-screen bounds, it records the message and
 * its bounds, then raises the show-menu flag last, so the menu's anchor state is written before
 * its visibility changes.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntRect

import com.example.ppim.data.local.entity.MessageEntity

private class MessageMenuOpener(
    private val message: MessageEntity,
    private val selectedMessage: MutableState<MessageEntity?>,
    private val menuMessageBounds: MutableState<IntRect?>,
    private val showMessageMenu: MutableState<Boolean>,
) : (IntRect) -> Unit {
    override fun invoke(bounds: IntRect) {
        // Messages of type 6 get no context menu.
        if (message.type != 6) {
            selectedMessage.value = message
            menuMessageBounds.value = bounds
            showMessageMenu.value = true
        }
    }
}

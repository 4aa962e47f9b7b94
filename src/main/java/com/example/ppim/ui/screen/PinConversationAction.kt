/*
 * Pin handler for one conversation: it passes the conversation id as a string and its current
 * pinned flag, not an inverted one, to the pin callback.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationEntity

class PinConversationAction(
    private val onPinConversation: (String, Boolean) -> Unit,
    private val conversation: ConversationEntity
) : Function0<Unit> {
    public final override operator fun invoke() {
        onPinConversation(
            conversation.id.toString(),
            conversation.isPinned
        )
    }
}

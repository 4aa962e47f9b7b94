package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationEntity

/** A swiped row's pin button: asks for the conversation's pinned state flipped. */
class ConversationPinAction(
    private val onPinConversation: (Int, Boolean) -> Unit,
    private val conversation: ConversationEntity
) : Function0<Unit> {
    override operator fun invoke() {
        onPinConversation(conversation.id, !conversation.isPinned)
    }
}

/** A swiped row's delete button. */
class ConversationDeleteAction(
    private val onDeleteConversation: (Int) -> Unit,
    private val conversation: ConversationEntity
) : Function0<Unit> {
    override operator fun invoke() {
        onDeleteConversation(conversation.id)
    }
}

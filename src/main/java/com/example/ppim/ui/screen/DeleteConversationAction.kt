/*
 * Delete handler bound to one conversation: calling it passes that conversation's id, as a string,
 * to the delete callback.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationEntity

class DeleteConversationAction(
    private val onDeleteConversation: (String) -> Unit,
    private val conversation: ConversationEntity
) : Function0<Unit> {
    public final override operator fun invoke() {
        onDeleteConversation(conversation.id.toString())
    }
}

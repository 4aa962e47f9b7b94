/*
 * Click handler bound to one conversation: it picks a display label and passes the conversation id
 * as a string, its type and that label to the click callback.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationEntity

class ConversationClickAction(
    private val conversation: ConversationEntity,
    private val onConversationClick: (String, Int, String) -> Unit
) : Function0<Unit> {
    public final override operator fun invoke() {
        // A null or blank remark falls back to the name, so a remark of "  " sends the name and a
        // remark of "work" sends "work".
        var remark: String? = conversation.remark;
        if (remark != null) {
            if (remark.isBlank()) {
                remark = null
            }
            if (remark == null) {
                remark = conversation.name
            }
        } else {
            remark = conversation.name
        }
        onConversationClick(
            conversation.id.toString(),
            conversation.type,
            remark
        )
    }
}

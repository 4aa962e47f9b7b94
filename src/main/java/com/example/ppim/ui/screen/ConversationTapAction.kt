/*
 * Tap handler for one conversation: it sends the conversation id as a string, its type and a
 * resolved label to the click callback.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationEntity

class ConversationTapAction(
    private val conversation: ConversationEntity,
    private val onConversationClick: (String, Int, String) -> Unit
) : Function0<Unit> {
    public final override operator fun invoke() {
        // The label is the remark unless the remark is null or only whitespace, in which case the
        // conversation name is used.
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

/*
 * Wraps a call starter so that it fires only in conversations of type 0 with a known peer, adding
 * the peer id, display name and avatar key.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.State
import com.example.ppim.data.local.entity.ConversationEntity

/** Adapts onStartCall to only fire for conversations of type 0 with a known peer. */
internal class StartCallForConversation(
    private val convType: Int,
    private val onStartCall: (Int, Long, String, String) -> Unit,
    private val avatarKey: String,
    private val conversation: State<ConversationEntity?>
) : (Int) -> Unit {

    override fun invoke(value: Int) {
        val conv = conversation.value
        if (convType == 0 && conv != null) {
            val pid = conv.peerId
            if (pid != null) {
                // A null or blank remark falls back to the name; for example, a remark of "  "
                // uses conv.name.
                val name = conv.remark?.takeIf { it.isNotBlank() } ?: conv.name
                onStartCall(value, pid.toLong(), name, avatarKey)
            }
        }
    }
}

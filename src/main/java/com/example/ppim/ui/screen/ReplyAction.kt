package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.ui.viewmodel.ChatViewModel

/** Tells ChatViewModel to begin a reply for [message]. */
internal class ReplyAction(
    private val viewModel: ChatViewModel,
    private val message: MessageEntity
) : () -> Unit {

    /**
     * The message is fixed at construction, so each call replies to that same message.
     */
    override fun invoke() {
        viewModel.startReply(message)
    }
}

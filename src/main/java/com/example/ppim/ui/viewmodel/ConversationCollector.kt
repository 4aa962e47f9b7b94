/*
 * Mirrors each emitted conversation, including null, into the view model's conversation state;
 * observeConversationFlow feeds it from the repository flow.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

/** Pushes conversation updates into [ChatViewModel._conversation]. */
internal class ConversationCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        viewModel._conversation.value = value
    }
}

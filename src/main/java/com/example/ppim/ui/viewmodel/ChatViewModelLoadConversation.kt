/*
 * Collects a conversation's flow into view model state through ConversationCollector.
 */
package com.example.ppim.ui.viewmodel

internal suspend fun ChatViewModel.observeConversationFlow(convId: Int) {
    chatRepository.observeConversation(convId).collect(ConversationCollector(this))
}

/*
 * Asks the chat repository to ensure a conversation's initial messages exist.
 */
package com.example.ppim.ui.viewmodel

internal suspend fun ChatViewModel.ensureInitialMessagesFor(convId: Int) {
    chatRepository.ensureInitialMessages(convId)
}

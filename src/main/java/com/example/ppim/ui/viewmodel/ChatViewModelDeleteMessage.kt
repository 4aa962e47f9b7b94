/*
 * Deletes a stored message through the chat repository and turns the outcome, including any
 * exception, into callbacks.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

/**
 * 删除本地消息。
 */
internal suspend fun ChatViewModel.deleteMessageResult(
    messageId: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        L.d("CHAT_VM: Deleting message: $messageId")
        chatRepository.deleteLocalMessage(messageId)
        // onSuccess runs inside the try, so an exception it throws also reaches onError.
        onSuccess()
    } catch (e: Exception) {
        L.e("CHAT_VM: Delete failed", e)
        // Uses the exception's class name when it has no message.
        onError(e.message ?: e.javaClass.simpleName)
    }
}

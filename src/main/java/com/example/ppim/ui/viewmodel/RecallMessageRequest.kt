/*
 * Recalls a message on viewModelScope; any exception thrown by the repository becomes an onError
 * call, otherwise onSuccess runs.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.ppim.util.L
import kotlinx.coroutines.launch

// --- Recall ---

fun ChatViewModel.recallMessage(messageId: String, convId: Int, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                L.d("CHAT_VM: Recalling message: $messageId in conv: $convId")
                chatRepository.recallMessage(messageId, convId)
                onSuccess()
            } catch (e: Exception) {
                L.e("CHAT_VM: Recall failed", e)
                // Uses the exception's class name when its message is null, so onError never gets
                // null.
                onError(e.message ?: e::class.java.simpleName)
            }
        }
    }

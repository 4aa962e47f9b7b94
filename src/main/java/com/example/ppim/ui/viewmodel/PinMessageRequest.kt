/*
 * Pins or unpins a message on viewModelScope, calling onSuccess on success and onError with the
 * repository's message on failure; a Loading result calls neither.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.launch

// --- Message Pin ---
fun ChatViewModel.pinMessage(messageId: String, pinned: Boolean, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            L.d("CHAT_VM: ${if (pinned) "Pinning" else "Unpinning"} message: $messageId")
            // The callbacks run inside the launched coroutine, so they fire after this function
            // has returned.
            when (val result = chatRepository.pinMessage(messageId, pinned)) {
                is Resource.Success -> onSuccess()
                is Resource.Error -> {
                    L.e("CHAT_VM: Pin message failed: ${result.message}")
                    onError(result.message!!)
                }
                is Resource.Loading -> {}
            }
        }
    }

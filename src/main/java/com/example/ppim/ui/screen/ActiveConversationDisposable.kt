/*
 * Clears this conversation's active state in the view model when the Compose effect that returned
 * it is disposed.
 */
package com.example.ppim.ui.screen

internal class ActiveConversationDisposable(
    private val viewModel: com.example.ppim.ui.viewmodel.ChatViewModel,
    private val convIdInt: Int
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        convIdInt?.let { viewModel.clearActiveConversation(it) }
    }
}

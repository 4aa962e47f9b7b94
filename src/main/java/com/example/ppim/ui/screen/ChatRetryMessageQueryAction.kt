/*
 * Adapts a ChatViewModel into a no-argument callable whose invoke calls retryMessageQuery, with
 * function-reference metadata naming that method.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.viewmodel.ChatViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class ChatRetryMessageQueryAction(
    receiver: ChatViewModel
) : () -> Any?, FunctionReferenceImpl(
    0,
    receiver,
    ChatViewModel::class.java,
    "retryMessageQuery",
    "retryMessageQuery()V",
    0
) {
    override fun invoke() {
        (receiver as ChatViewModel).retryMessageQuery()
    }
}

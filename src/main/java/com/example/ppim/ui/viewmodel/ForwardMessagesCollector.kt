/*
 * Handles the forward-result stream for a batch of messages. Loading emissions are ignored.
 * Success logs how many messages went to how many conversations and passes its optional message to
 * onSuccess. Error logs its message and passes it to onError. The two id lists are used only for
 * the log line.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * [ChatViewModel.forwardMessages] 转发结果 Flow 的收集器。
 */
internal class ForwardMessagesCollector(
    private val msgIds: List<String>,
    private val toConvIds: List<Int>,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Loading -> { /* no-op */ }
            is Resource.Success -> {
                L.d("CHAT_VM: Forwarded ${msgIds.size} messages to ${toConvIds.size} conversations")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("CHAT_VM: Forward failed: ${value.message}")
                onError(value.message!!)
            }
        }
    }
}

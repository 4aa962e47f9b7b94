/*
 * Filters WebSocket envelopes down to call events from the current socket generation. It runs the
 * matching CallViewModel handler only if the envelope's owner user and epoch still match the
 * current account. Mismatches are logged. Handler exceptions are logged with the call id instead
 * of stopping collection, while cancellation is rethrown.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

internal class WsEventCollector(
    private val viewModel: CallViewModel,
    private val scope: CoroutineScope
) : FlowCollector<WsManager.WsEventEnvelope> {
    override suspend fun emit(value: WsManager.WsEventEnvelope) {
        if (!viewModel.wsManager.isCurrentEventGeneration(value.socketGeneration)) return
        val json = value.json
        val type = json.get("type")?.asInt ?: return
        // Only these four types reach a handler; other types, or a message with no type field, are
        // dropped silently.
        if (type != 402 && type != 404 && type != 409 && type != 410) return
        try {
            val accepted = viewModel.accountManager.runIfCurrentAccountEpoch(value.ownerUserId, value.ownerEpoch) {
                when (type) {
                    402 -> viewModel.handleIncoming(json)
                    404 -> viewModel.handlePeerRinging(json)
                    409 -> viewModel.handleStateChange(json)
                    410 -> viewModel.handleDismiss(json)
                }
            }
            if (!accepted) {
                L.w(
                    "CALL: ⚠️ WS 通话事件归属代际不符忽略 | " +
                        "owner=${value.ownerUserId}/${value.ownerEpoch} " +
                        "current=${viewModel.accountManager.currentUserId ?: 0} type=$type"
                )
            }
        } catch (exception: CancellationException) {
            // Rethrown so the collecting coroutine still stops; the generic catch below would
            // otherwise swallow cancellation.
            throw exception
        } catch (exception: Exception) {
            // Reading call_id is wrapped in runCatching so a malformed field cannot throw from
            // inside the error handler.
            val callId = runCatching { json.get("call_id")?.takeUnless { it.isJsonNull }?.asString }.getOrNull()
            L.e(
                "CALL: WS event failed type=$type callId=$callId " +
                    "owner=${value.ownerUserId}/${value.ownerEpoch} error=${exception::class.java.simpleName}"
            )
        }
    }
}

/*
 * Ends the local call when a termination signal matches the current call: it leaves the RTC
 * channel if still in it, then calls endCall(false).
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.call.CallTerminationSignal
import com.example.ppim.data.call.matchesCurrentTermination
import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

internal class CallTerminationCollector(
    private val viewModel: CallViewModel
) : FlowCollector<CallTerminationSignal> {
    override suspend fun emit(value: CallTerminationSignal) {
        val outgoing = viewModel._uiState.value as? CallViewModel.CallUIState.Outgoing
        val activeId = viewModel.currentCallId()
        if (!matchesCurrentTermination(value.callId, value.clientCallId, activeId, outgoing?.clientCallId)) return
        // With no active id, an Outgoing state first takes the signal's callId before teardown; if
        // the state is not Outgoing, the signal is ignored.
        if (activeId.isEmpty()) {
            viewModel._uiState.value = outgoing?.copy(callId = value.callId) ?: return
        }
        L.d("CALL: terminal push closes app/RTC callId=${value.callId}")
        if (viewModel.callEngine.isInCall()) viewModel.callEngine.leaveChannel()
        viewModel.endCall(false)
    }
}

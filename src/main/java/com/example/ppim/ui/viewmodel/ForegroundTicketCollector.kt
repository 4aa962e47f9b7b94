/*
 * Handles a ticket emitted by the foreground gate by unwinding whatever call phase is current,
 * with a toast unless the call is Connected.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.agora.CallForegroundGate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ForegroundTicketCollector(
    private val viewModel: CallViewModel
) : FlowCollector<CallForegroundGate.Ticket> {
    override suspend fun emit(value: CallForegroundGate.Ticket) {
        // Tickets other than the one currently held are ignored, so an emission from an earlier
        // foreground session cannot end a newer call.
        if (viewModel.foregroundTicket != value) return
        if (viewModel._uiState.value !is CallViewModel.CallUIState.Connected) {
            viewModel._toasts.tryEmit("通话服务已停止，请重试")
        }
        when (val state = viewModel._uiState.value) {
            is CallViewModel.CallUIState.Connected -> viewModel.failConnectedSetup(
                state.callId,
                viewModel.operationGeneration.snapshot(),
                "通话服务已停止"
            )
            is CallViewModel.CallUIState.Outgoing -> viewModel.cancelCall()
            is CallViewModel.CallUIState.Incoming -> if (viewModel._isAccepting.value) {
                // While accepting, the hangup is launched on applicationScope rather than awaited
                // here, and the call then ends locally; an unaccepted incoming call only releases
                // the foreground.
                viewModel.applicationScope.launch { viewModel.callRepository.act(state.callId, "hangup") }
                viewModel.endCall(false)
            } else {
                viewModel.releaseForeground("service_lost")
            }

            CallViewModel.CallUIState.Idle -> viewModel.releaseForeground("service_lost")
        }
    }
}

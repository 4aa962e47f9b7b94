/*
 * Gives the incoming-call screen the coordinator's call state and forwards open, accept and reject
 * to it unchanged. This class keeps no state of its own, so every state change comes from
 * IncomingCallCoordinator.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.ppim.data.call.CallPushPayload
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.call.IncomingCallState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * 仅负责把来电状态桥接给来电界面。
 */
@HiltViewModel
class IncomingCallViewModel @Inject constructor(
    private val coordinator: IncomingCallCoordinator,
) : ViewModel() {

    val state: StateFlow<IncomingCallState> = coordinator.state
    val preparingCallId: StateFlow<String?> = coordinator.preparingCallId

    fun open(payload: CallPushPayload) {
        coordinator.open(payload)
    }

    fun accept() {
        coordinator.accept()
    }

    fun reject() {
        coordinator.reject()
    }
}

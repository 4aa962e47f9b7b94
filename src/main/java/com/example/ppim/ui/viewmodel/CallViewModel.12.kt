package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.ppim.data.call.CallJoinGate
import com.example.ppim.data.remote.dto.CallTokenResponse

class CallViewModel : ViewModel() {

    private companion object

    // An RTC join that is waiting to run, tied to the gate ticket and generation it was issued for.
    private data class PendingRtcJoin(
        val ticket: CallJoinGate.Ticket,
        val generation: Long,
        val token: CallTokenResponse
    )

    /**
     * Being sealed, a when expression over this type is exhaustive once Idle, Incoming, Outgoing
     * and Connected are all handled, so adding a state forces every such when to change.
     */
    sealed class CallUIState {
        data object Idle : CallUIState()
        data class Incoming(
            val callId: String,
            val callerId: Long,
            val callerName: String,
            val callerAvatarKey: String?,
            val callType: Int
        ) : CallUIState()
        /**
         * clientCallId may be null, so code matching an outgoing call must not depend on it being
         * set.
         */
        data class Outgoing(
            val callId: String,
            val clientCallId: String? = null,
            val peerId: Long,
            val peerName: String,
            val peerAvatarKey: String?,
            val callType: Int,
            val ringing: Boolean = false
        ) : CallUIState()
        data class Connected(
            val callId: String,
            val peerId: Long,
            val peerName: String,
            val peerAvatarKey: String?,
            val callType: Int,
            val startedAt: Long
        ) : CallUIState()
    }
}

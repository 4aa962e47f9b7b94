/*
 * Translates RTC engine events into CallViewModel state. A join success completes the pending
 * join, and peer joins and leaves update the remote uid and its mute and freeze flags. Remote
 * video and audio changes drive those flags, token warnings request a refresh only while
 * Connected, and errors either fail a pending join or become a toast.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.agora.CallEngine
import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

internal class EngineEventCollector(
    private val viewModel: CallViewModel
) : FlowCollector<CallEngine.Event> {
    override suspend fun emit(value: CallEngine.Event) {
        when (value) {
            is CallEngine.Event.JoinChannelSuccess -> {
                L.d("CALL: joined RTC channel ${value.channel}")
                viewModel.completeRtcJoin(value.channel, value.uid)
            }
            is CallEngine.Event.UserJoined -> {
                L.d("CALL: peer joined uid=${value.uid}")
                viewModel._remoteUid.value = value.uid
            }
            is CallEngine.Event.UserOffline -> {
                L.w("CALL: peer offline uid=${value.uid}")
                // Only the tracked peer's departure clears state; an offline report for another
                // uid leaves the current remote view and flags untouched.
                if (viewModel._remoteUid.value == value.uid) {
                    viewModel._remoteUid.value = null
                    viewModel._peerVideoMutedByPeer.value = false
                    viewModel._peerAudioMutedByPeer.value = false
                    viewModel._peerVideoFrozen.value = false
                }
            }
            // Nothing shows the link quality, so these reports are dropped.
            is CallEngine.Event.NetworkQuality -> Unit
            is CallEngine.Event.RemoteVideoStateChanged -> {
                // Reason 5: remote muted, 6: remote unmuted, 7: remote offline
                when (value.reason) {
                    5 -> viewModel._peerVideoMutedByPeer.value = true
                    6 -> viewModel._peerVideoMutedByPeer.value = false
                }
                // State 0: stopped, 2: decoding, 3: frozen
                when (value.state) {
                    // Stopped counts as a peer mute unless the reason is remote offline, so a peer
                    // that left is not shown as having turned video off; for example, state 0 with
                    // reason 7 only clears the frozen flag.
                    0 -> {
                        viewModel._peerVideoFrozen.value = false
                        if (value.reason != 7) viewModel._peerVideoMutedByPeer.value = true
                    }
                    // Decoding clears both flags, overriding a mute that reason 5 set earlier in
                    // the same event.
                    2 -> {
                        viewModel._peerVideoFrozen.value = false
                        viewModel._peerVideoMutedByPeer.value = false
                    }
                    3 -> viewModel._peerVideoFrozen.value = true
                }
            }
            is CallEngine.Event.RemoteAudioStateChanged -> {
                when (value.reason) {
                    5 -> viewModel._peerAudioMutedByPeer.value = true
                    6 -> viewModel._peerAudioMutedByPeer.value = false
                }
            }
            is CallEngine.Event.TokenExpired -> {
                (viewModel._uiState.value as? CallViewModel.CallUIState.Connected)
                    ?.let { viewModel.requestTokenRefresh(it.callId, true) }
            }
            is CallEngine.Event.TokenWillExpire -> {
                (viewModel._uiState.value as? CallViewModel.CallUIState.Connected)
                    ?.let { viewModel.requestTokenRefresh(it.callId, false) }
            }
            is CallEngine.Event.Error -> {
                // While a join is pending, an error is reported as that join's failure; otherwise
                // it is only toasted and the call state is left as is.
                if (viewModel.pendingRtcJoin != null) {
                    viewModel.failPendingRtcJoin("加入通话失败: ${value.code}")
                } else {
                    viewModel._toasts.tryEmit("通话异常: ${value.code}")
                }
            }
        }
    }
}

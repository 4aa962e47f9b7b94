package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Pushes friend presence (online flag, last seen) into peer state. */
internal class PresenceCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Pair<Boolean, String?>?> {
    override suspend fun emit(value: Pair<Boolean, String?>?) {
        // A null pair sets both the online flag and last-seen to null.
        viewModel._peerOnline.value = value?.first
        viewModel._peerLastSeen.value = value?.second
    }
}

/*
 * Calls restoreActiveCallWithRetry on each transition into CONNECTED. A shared boolean ref
 * remembers the previous state, so repeated CONNECTED emissions trigger no extra restores.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class WsReconnectCollector(
    private val lastConnected: Ref.BooleanRef,
    private val viewModel: CallViewModel
) : FlowCollector<WsManager.ConnectionState> {
    override suspend fun emit(value: WsManager.ConnectionState) {
        val nowConnected = value == WsManager.ConnectionState.CONNECTED
        if (nowConnected && !lastConnected.element) {
            L.d("CALL: WS reconnected, restoring active call")
            viewModel.restoreActiveCallWithRetry()
        }
        // This is updated on every emission, so any non-connected state re-arms the next restore.
        lastConnected.element = nowConnected
    }
}

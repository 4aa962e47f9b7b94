/*
 * Disconnects the WsManager on every logout event the flow emits; the emitted string itself is not
 * used.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

/** 登出事件收集器 */
internal class LogoutEventCollector(
    private val manager: WsManager
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        L.d("WS: Received logout event, disconnecting...")
        manager.disconnect()
    }
}

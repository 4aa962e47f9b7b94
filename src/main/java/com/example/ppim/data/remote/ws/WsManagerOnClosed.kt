/*
 * Handles a socket close for WsManager as a no-argument function. Under the manager's callback
 * lock it first checks that the callback's generation is still current, and a stale close only
 * yields false. A current close cancels the connection timeout, marks the app-state channel
 * disconnected, records crash context and stops the heartbeat. It then either hands off to
 * takeover handling or reconnects. Whether the close was applied is written to socketApplied after
 * the lock is released.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.util.L
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import kotlin.jvm.internal.Ref

class WsManagerOnClosed(
    private val socketApplied: Ref.BooleanRef,
    private val manager: WsManager,
    private val generation: Long,
    private val callback: String,
    private val wsManager: WsManager,
    private val code: Int,
    private val reason: String,
    private val generationRef: Ref.LongRef,
    private val owner: Int,
    private val ownerEpoch: Long
) : Function0<Unit> {
    override fun invoke() {
        val applied = synchronized(manager.socketCallbackLock) {
            if (!manager.socketGeneration.isCurrent(generation)) {
                L.d("WS: Ignore stale $callback callback | generation=$generation")
                false
            } else {
                wsManager.connectionTimeoutJob?.cancel()
                L.trace("WS", "onClosed", "INFO", "Code: $code, Reason: $reason")
                wsManager.markAppStateChannelDisconnected()
                CrashManager.addBreadcrumb(
                    Breadcrumb.Category.WEBSOCKET,
                    "WS \u65ad\u5f00\u8fde\u63a5",
                    mapOf("code" to code.toString(), "reason" to reason)
                )
                CrashManager.updateContext("ws_state", "disconnected")
                wsManager.stopHeartbeat()
                // Close code 4004 goes only to handleConnectionTakenOver and never reconnects
                // here; any other code reconnects unless takeoverTerminal marks this socket as
                // terminal, e.g. code 1000 on a non-terminal socket records the network signal and
                // calls handleAutoReconnect.
                if (code == 4004) {
                    wsManager.handleConnectionTakenOver(generationRef.element, owner, ownerEpoch, reason)
                } else if (!wsManager.takeoverTerminal.isTerminalSocket(generationRef.element, owner)) {
                    wsManager.networkStatusSignals.record(NetworkStatusOwner(owner, ownerEpoch), true, true)
                    wsManager.handleAutoReconnect()
                }
                true
            }
        }
        socketApplied.element = applied
    }
}

/*
 * Applies a successful socket open for WsManager under the callback lock, skipping opens from a
 * stale generation. A current open cancels the connection timeout, publishes CONNECTED, opens the
 * startup send window for the owner and epoch, records the network signal and route success, and
 * starts the heartbeat with this socket and session snapshot. App-state sending is then wired
 * through SendAppStateSilently.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.util.L
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class WsManagerOnOpen(
    private val socketApplied: Ref.BooleanRef,
    private val manager: WsManager,
    private val generation: Long,
    private val callback: String,
    private val wsManager: WsManager,
    private val owner: Int,
    private val ownerEpoch: Long,
    private val generationRef: Ref.LongRef,
    private val webSocket: WebSocket,
    private val encSnap: SessionCipher.Snapshot?
) : Function0<Unit> {
    override fun invoke() {
        val applied = synchronized(manager.socketCallbackLock) {
            if (!manager.socketGeneration.isCurrent(generation)) {
                L.d("WS: Ignore stale $callback callback | generation=$generation")
                false
            } else {
                wsManager.connectionTimeoutJob?.cancel()
                L.trace("WS", "onOpen", "SUCCESS")
                wsManager._connectionState.value = WsManager.ConnectionState.CONNECTED
                wsManager.startupSendWindow.connected(AccountEpochSnapshot(owner, ownerEpoch))
                wsManager.networkStatusSignals.record(NetworkStatusOwner(owner, ownerEpoch), true, false)
                wsManager.routeSwitch.onConnectionSuccess()
                CrashManager.addBreadcrumb(Breadcrumb.Category.WEBSOCKET, "WS \u5df2\u8fde\u63a5")
                CrashManager.updateContext("ws_state", "connected")
                wsManager.startHeartbeat(generationRef.element, webSocket, encSnap, owner, ownerEpoch)
                // Any scheduled reconnect is cancelled and the attempt counter goes back to 0, so
                // each successful open starts a fresh count.
                wsManager.cancelReconnectSchedule()
                wsManager._reconnectAttempts.value = 0
                wsManager.appStateTracker.onConnected(SendAppStateSilently(wsManager))
                // onSocketOpened is launched as a separate coroutine in wsManager.scope rather
                // than awaited while the lock is held.
                wsManager.scope.launch {
                    wsManager.onSocketOpened(owner, ownerEpoch, generationRef.element)
                }
                // Only later opens schedule the reconnect callback: the first open just sets
                // hasConnectedBefore, while a later open, e.g. after a drop, calls
                // scheduleReconnectCallbackLocked while still holding the lock.
                if (wsManager.hasConnectedBefore) {
                    wsManager.scheduleReconnectCallbackLocked(generationRef.element, owner, ownerEpoch)
                } else {
                    wsManager.hasConnectedBefore = true
                    L.d("WS: First connection established")
                }
                true
            }
        }
        socketApplied.element = applied
    }
}

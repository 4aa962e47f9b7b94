/*
 * Handles a socket failure for WsManager under the same callback lock and generation check as the
 * other socket callbacks; a stale failure is ignored and reported as not applied. A current
 * failure cancels the connection timeout, marks the app-state channel disconnected, records crash
 * context and stops the heartbeat. Unless the socket is terminal after a takeover, it records the
 * network signal, adjusts state by the handshake failure policy for the HTTP status, and
 * reconnects.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.util.L
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import kotlin.jvm.internal.Ref
import okhttp3.Response

class WsManagerOnFailure(
    private val socketApplied: Ref.BooleanRef,
    private val manager: WsManager,
    private val generation: Long,
    private val callback: String,
    private val wsManager: WsManager,
    private val response: Response?,
    private val throwable: Throwable,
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
                // The response is null when the failure came without an HTTP reply, so httpCode is
                // null and the breadcrumb stores an empty string.
                val httpCode: Int? = response?.code
                L.trace("WS", "onFailure", "ERROR", "Error: ${throwable.javaClass.simpleName}, HTTP: $httpCode")
                wsManager.markAppStateChannelDisconnected()
                CrashManager.addBreadcrumb(
                    Breadcrumb.Category.WEBSOCKET,
                    "WS \u8fde\u63a5\u5931\u8d25",
                    mapOf(
                        "error_type" to throwable.javaClass.simpleName,
                        "http_code" to (httpCode?.toString() ?: "")
                    )
                )
                CrashManager.updateContext("ws_state", "failed")
                wsManager.stopHeartbeat()
                if (!wsManager.takeoverTerminal.isTerminalSocket(generationRef.element, owner)) {
                    wsManager.networkStatusSignals.record(NetworkStatusOwner(owner, ownerEpoch), true, true)
                    when (WsHandshakeFailurePolicy.fromHttpStatus(httpCode)) {
                        WsHandshakeFailurePolicy.AUTH_RECOVERY -> {
                            L.w("WS: Handshake HTTP 401, reset WS encryption session and retry | owner=$owner")
                            // Clearing the cipher and dropping connectionCipher before
                            // handleAutoReconnect makes the retry start without the old encryption
                            // session.
                            wsManager.cipher.clear()
                            wsManager.connectionCipher = null
                        }
                        // Transient failures report to routeSwitch before the reconnect; both
                        // branches still fall through to handleAutoReconnect.
                        WsHandshakeFailurePolicy.TRANSIENT_RETRY -> wsManager.routeSwitch.onConnectionFailure()
                    }
                    wsManager.handleAutoReconnect()
                }
                true
            }
        }
        socketApplied.element = applied
    }
}

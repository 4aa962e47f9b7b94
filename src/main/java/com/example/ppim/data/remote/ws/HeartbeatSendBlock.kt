/*
 * Builds a closure that sends one heartbeat frame on a given socket and, after a successful send,
 * arms a timeout watchdog. The closure writes into two caller-owned refs: socketApplied says
 * whether the socket generation was still current, and sent says whether the frame went out, so
 * the caller reads both after invoking it. A failed send records a network signal, marks the
 * app-state channel down, stops the heartbeat and requests a reconnect. The watchdog re-checks
 * account epoch, socket generation, heartbeat cycle and socket identity before cancelling the
 * socket, and repeats those checks a second later before forcing a reconnect.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.util.L
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.WebSocket

internal fun WsManager.HeartbeatSendBlock(
    socketApplied: Ref.BooleanRef,
    generation: Long,
    callback: String,
    socket: WebSocket,
    encSnap: SessionCipher.Snapshot?,
    sent: Ref.BooleanRef,
    owner: Int,
    ownerEpoch: Long,
    innerGeneration: Long
): () -> Unit = {
    socketApplied.element = synchronized(socketCallbackLock) {
        // A generation that has moved on means next or invalidate was called since this closure
        // was built, so nothing is sent and socketApplied becomes false.
        if (!socketGeneration.isCurrent(generation)) {
            L.d("WS: Ignore stale $callback callback | generation=$generation")
            false
        } else {
            // Identity comparison ties the send to this exact socket instance; a different socket
            // or a non-CONNECTED state skips the send and leaves sent untouched.
            if (
                webSocket === socket &&
                    _connectionState.value == WsManager.ConnectionState.CONNECTED
            ) {
                L.d("WS Send Heartbeat")
                val hbJson = gson.toJson(HeartbeatRequest())
                // 有加密快照时只发送密文；加密失败则不发送
                val toSend = when (encSnap) {
                    null -> hbJson
                    else -> try {
                        cipher.encrypt(
                            hbJson.toByteArray(Charsets.UTF_8),
                            encSnap.encKey
                        )
                    } catch (e: Exception) {
                        // An encryption failure yields null, so nothing is sent and the failure
                        // path below treats it exactly like a dead socket.
                        L.e("WS Heartbeat: \u52a0\u5bc6\u5931\u8d25", e)
                        null
                    }
                }
            val ok = if (toSend != null) socket.send(toSend) else false
                sent.element = ok
                if (!sent.element) {
                    // On failure a status signal is recorded for this owner and epoch, then the
                    // app-state channel is marked down, the heartbeat stopped and a reconnect
                    // requested.
                    networkStatusSignals.record(
                        NetworkStatusOwner(owner, ownerEpoch),
                        true,
                        true
                    )
                    L.w("WS: Heartbeat send failed, socket is dead, triggering reconnect")
                    CrashManager.addBreadcrumb(
                        Breadcrumb.Category.WEBSOCKET,
                        "WS \u5fc3\u8df3\u53d1\u9001\u5931\u8d25"
                    )
                    markAppStateChannelDisconnected()
                    stopHeartbeat()
                    handleAutoReconnect()
                } else {
                    // Each successful send takes a fresh heartbeat cycle number and replaces any
                    // earlier timeout job; e.g. after sends numbered 5 then 6, a job still
                    // expecting 5 would fail its cycle check.
                    val expectedHeartbeatGeneration = heartbeatCycleGeneration.next()
                    heartbeatTimeoutJob?.cancel()
                    heartbeatTimeoutJob = scope.launch {
                        delay(heartbeatTimeoutMs)
                        val timeoutTriggered = Ref.BooleanRef()
                        val applied = Ref.BooleanRef()
                        // The watchdog acts only if the account epoch, socket generation,
                        // heartbeat cycle and socket instance are all unchanged since this send.
                        val current = accountManager.runIfCurrentAccountEpoch(owner, ownerEpoch) {
                            applied.element = synchronized(socketCallbackLock) {
                                if (!socketGeneration.isCurrent(innerGeneration)) {
                                    L.d("WS: Ignore stale heartbeat-timeout callback | generation=$innerGeneration")
                                    false
                                } else {
                                    if (heartbeatCycleGeneration.isCurrent(expectedHeartbeatGeneration) && webSocket === socket) {
                                        timeoutTriggered.element = true
                                        networkStatusSignals.record(
                                            NetworkStatusOwner(owner, ownerEpoch),
                                            true,
                                            true
                                        )
                                        L.w("WS: Heartbeat timeout (${heartbeatTimeoutMs}ms), connection appears dead, forcing disconnect")
                                        CrashManager.addBreadcrumb(
                                            Breadcrumb.Category.WEBSOCKET,
                                            "WS \u5fc3\u8df3\u8d85\u65f6"
                                        )
                                        // OkHttp reports a cancelled socket through the listener's
                                        // onFailure; timeoutTriggered marks that the cancel
                                        // happened so the fallback check below runs.
                                        socket.cancel()
                                    }
                                    true
                                }
                            }
                        }
                        if (!current) {
                            L.d(
                                "WS: Ignore stale-account heartbeat-timeout callback | owner=$owner/$ownerEpoch generation=$innerGeneration"
                            )
                        }
                        if (current && applied.element && timeoutTriggered.element) {
                            // If, one second after the cancel, all the same checks still pass, the
                            // reconnect sequence runs here directly.
                            delay(1000L)
                            val fallbackApplied = Ref.BooleanRef()
                            val stillCurrent = accountManager.runIfCurrentAccountEpoch(owner, ownerEpoch) {
                                fallbackApplied.element = synchronized(socketCallbackLock) {
                                    if (!socketGeneration.isCurrent(innerGeneration)) {
                                        L.d("WS: Ignore stale heartbeat-timeout-fallback callback | generation=$innerGeneration")
                                        false
                                    } else {
                                        if (heartbeatCycleGeneration.isCurrent(expectedHeartbeatGeneration) && webSocket === socket) {
                                            L.w("WS: onFailure not triggered after cancel, forcing reconnect")
                                            markAppStateChannelDisconnected()
                                            stopHeartbeat()
                                            handleAutoReconnect()
                                        }
                                        true
                                    }
                                }
                            }
                            if (!stillCurrent) {
                                L.d(
                                    "WS: Ignore stale-account heartbeat-timeout-fallback callback | owner=$owner/$ownerEpoch generation=$innerGeneration"
                                )
                            }
                            if (stillCurrent && fallbackApplied.element) {
                            }
                        }
                    }
                }
            }
            // True means only that the generation check passed, whether or not a heartbeat went
            // out.
            true
        }
    }
}

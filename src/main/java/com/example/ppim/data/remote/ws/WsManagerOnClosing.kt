package com.example.ppim.data.remote.ws

import com.example.ppim.util.L
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

class WsManagerOnClosing(
    private val socketApplied: Ref.BooleanRef,
    private val manager: WsManager,
    private val generation: Long,
    private val callback: String,
    private val code: Int,
    private val reason: String,
    private val wsManager: WsManager,
    private val generationRef: Ref.LongRef,
    private val owner: Int,
    private val ownerEpoch: Long,
    private val webSocket: WebSocket
) : Function0<Unit> {
    // 构造传入所有 onClosing 分支依赖；运行时只在回调锁内执行。
    override fun invoke() {
        // A stale generation changes nothing and leaves socketApplied false.
        val applied = synchronized(manager.socketCallbackLock) {
            if (!manager.socketGeneration.isCurrent(generation)) {
                L.d("WS: Ignore stale $callback callback | generation=$generation")
                false
            } else {
                L.trace("WS", "onClosing", "INFO", "Code: $code, Reason: $reason")
                // 4004 triggers takeover handling on closing as well as on closed.
                if (code == 4004) {
                    wsManager.handleConnectionTakenOver(generationRef.element, owner, ownerEpoch, reason)
                }
                // Every current-generation closing is answered with the peer's own code and
                // reason; a close frame without a status code is answered with a normal closure.
                webSocket.close(if (code == 1005) 1000 else code, reason)
                true
            }
        }
        socketApplied.element = applied
    }
}

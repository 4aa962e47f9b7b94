/*
 * Handles one inbound text frame for WsManager under the callback lock, ignoring frames from a
 * stale socket generation. When a session snapshot was captured, the frame is decrypted with its
 * key and read as UTF-8; otherwise the text is used as sent. The plain text then goes to
 * handleInboundMessage with the owner, epoch and current generation.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.util.L
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

class WsManagerOnMessage(
    private val socketApplied: Ref.BooleanRef,
    private val manager: WsManager,
    private val generation: Long,
    private val callback: String,
    private val encSnap: SessionCipher.Snapshot?,
    private val text: String,
    private val wsManager: WsManager,
    private val owner: Int,
    private val ownerEpoch: Long,
    private val generationRef: Ref.LongRef
) : Function0<Unit> {
    // 构造传入 onMessage 依赖；过期回调不会继续修改可见状态。
    override fun invoke() {
        val applied = synchronized(manager.socketCallbackLock) {
            if (!manager.socketGeneration.isCurrent(generation)) {
                L.d("WS: Ignore stale $callback callback | generation=$generation")
                false
            } else {
                val snapshot = encSnap
                val plain = if (snapshot != null) {
                    try {
                        String(wsManager.cipher.decrypt(text, snapshot.encKey), Charsets.UTF_8)
                    } catch (e: Exception) {
                        L.w("WS Receive: frame \u89e3\u5bc6\u5931\u8d25, \u89e6\u53d1 reinit + reconnect", e)
                        wsManager.networkStatusSignals.record(NetworkStatusOwner(owner, ownerEpoch), true, true)
                        wsManager.handleCryptoSessionInvalid()
                        // A frame that cannot be decrypted is not delivered; after recording the
                        // network signal and invalidating the crypto session, the labeled return
                        // still yields true, so the frame counts as applied.
                        return@synchronized true
                    }
                } else {
                    text
                }
                L.d("WS Receive: $plain")
                wsManager.handleInboundMessage(plain, owner, ownerEpoch, generationRef.element)
                true
            }
        }
        socketApplied.element = applied
    }
}

/*
 * Wraps block in a closure that runs it under socketCallbackLock only while generation is current,
 * storing the outcome in socketApplied and logging skipped stale callbacks.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.util.L
import kotlin.jvm.internal.Ref

internal fun WsManager.OwnerAppliedBlock(
    socketApplied: Ref.BooleanRef,
    generation: Long,
    callback: String,
    block: () -> Unit
): () -> Unit = {
    socketApplied.element = synchronized(socketCallbackLock) {
        if (!socketGeneration.isCurrent(generation)) {
            L.d("WS: Ignore stale $callback callback | generation=$generation")
            false
        } else {
            block()
            true
        }
    }
}

/*
 * Filters ACK writes so that one socket generation only queues strictly increasing sequence
 * numbers, and records the highest only after the queue callback succeeds.
 */
package com.example.ppim.data.remote.ws

import okhttp3.WebSocket

/** Keeps ACK writes monotonic for exactly one socket generation. */
internal class WsAckMonotonicGate(
    private val socketGeneration: Long,
    private val socket: WebSocket
) {
    private var highestQueuedSeq = 0L

    fun enqueue(
        currentSocketGeneration: Long,
        currentSocket: WebSocket?,
        seq: Long,
        queue: () -> Boolean
    ): Boolean {
        if (currentSocketGeneration != socketGeneration || currentSocket !== socket || seq <= 0) return false
        // An equal or older seq counts as already acknowledged: 5 after 7 returns true without
        // queueing.
        if (seq <= highestQueuedSeq) return true
        if (!queue()) return false
        highestQueuedSeq = seq
        return true
    }
}

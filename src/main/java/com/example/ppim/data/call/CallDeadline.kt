/*
 * Works out how many milliseconds an incoming call has left to ring, from a server deadline and
 * server timestamp. The device clock can only shorten that time. remainingMsFromRingingPayload
 * checks the JSON timestamps before calling remainingMs.
 */
package com.example.ppim.data.call

import com.google.gson.JsonObject
import kotlin.math.abs
import kotlin.math.min

object CallDeadline {
    private const val MAX_CLOCK_SKEW_MS = 60_000L

    fun remainingMs(
        ringDeadlineAt: Long,
        serverTime: Long,
        deviceNow: Long = System.currentTimeMillis(),
    ): Long {
        // Example: deadline 1_000_030_000 and server 1_000_000_000 give 30000. A device clock of
        // 1_000_010_000 is 10 s off, so the result is min(30000, 20000) = 20000. At 100 s off it
        // stays 30000, and negatives clamp to 0.
        val fromServer = ringDeadlineAt - serverTime
        // The device clock is only used when it is close enough to the server time.
        return (if (abs(deviceNow - serverTime) <= MAX_CLOCK_SKEW_MS)
            min(fromServer, ringDeadlineAt - deviceNow)
        else
            fromServer).coerceAtLeast(0L)
    }

    /**
     * Returns null if a timestamp is missing, not numeric or not positive, or if started_at is not
     * before the deadline or is after server_time. Returns 0 when the deadline is not after
     * server_time.
     */
    internal fun remainingMsFromRingingPayload(
        payload: JsonObject,
        deviceNow: Long = System.currentTimeMillis(),
    ): Long? {
        val startedAt = runCatching { payload["started_at"]?.asLong }.getOrNull()
        val ringDeadlineAt = runCatching { payload["ring_deadline_at"]?.asLong }.getOrNull() ?: return null
        val serverTime = runCatching { payload["server_time"]?.asLong }.getOrNull() ?: return null
        if (ringDeadlineAt <= 0L || serverTime <= 0L) return null
        if (startedAt != null && (startedAt <= 0L || ringDeadlineAt <= startedAt || serverTime < startedAt)) return null
        if (ringDeadlineAt <= serverTime) return 0L
        return remainingMs(
            ringDeadlineAt = ringDeadlineAt,
            serverTime = serverTime,
            deviceNow = deviceNow,
        )
    }

}

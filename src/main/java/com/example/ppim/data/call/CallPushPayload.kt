/*
 * Holds one incoming-call push. CallDeadline reads its timestamps as milliseconds.
 */
package com.example.ppim.data.call

data class CallPushPayload(
    val schemaVersion: Int,
    val event: String,
    val eventVersion: Int,
    val callId: String,
    val callUuid: String,
    val callerId: String,
    val callerName: String,
    val callerAvatarKey: String?,
    val callType: Int,
    val recipientUserId: String,
    val startedAt: Long,
    val ringDeadlineAt: Long,
    val serverTime: Long,
) {
    /**
     * Recomputed on every read against the current device clock, so it shrinks as time passes.
     */
    val initialRemainingMs: Long
        get() = CallDeadline.remainingMs(
            ringDeadlineAt = ringDeadlineAt,
            serverTime = serverTime,
            deviceNow = System.currentTimeMillis(),
        )

    /**
     * Copies the payload with newer values. eventVersion never goes down, so 3 merged with 2 stays
     * 3. A null or blank callerName or a null avatar key keeps the old value. callerId becomes a
     * string, while callType and both timestamps are always replaced.
     */
    fun withAuthority(
        callerId: Long,
        callerName: String?,
        callerAvatarStorageKey: String?,
        callType: Int,
        ringDeadlineAt: Long,
        serverTime: Long,
        eventVersion: Int,
    ): CallPushPayload = copy(
        eventVersion = maxOf(this.eventVersion, eventVersion),
        callerId = callerId.toString(),
        callerName = callerName?.takeIf { it.isNotBlank() } ?: this.callerName,
        callerAvatarKey = callerAvatarStorageKey ?: this.callerAvatarKey,
        callType = callType,
        ringDeadlineAt = ringDeadlineAt,
        serverTime = serverTime,
    )

}

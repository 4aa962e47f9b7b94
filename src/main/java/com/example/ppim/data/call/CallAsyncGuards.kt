/*
 * Pure guards that decide whether asynchronous call events still apply to the current call, and
 * what to do when a deadline fires. Null or empty ids never match.
 * ringDeadlineAuthorityDisposition compares a server authority snapshot with the local call, and
 * acceptTimeoutAuthorityDisposition reuses it for the callee role. Every function depends only on
 * its arguments.
 */
package com.example.ppim.data.call

internal fun failedNotificationDisposition(
    appInForeground: Boolean
): FailedNotificationDisposition = if (appInForeground) {
    FailedNotificationDisposition.OPEN_FOREGROUND_SURFACE
} else {
    FailedNotificationDisposition.REJECT_BACKGROUND
}

/**
 * Both ids must be present and equal, so two nulls do not match.
 */
internal fun matchesBoundCall(
    eventCallId: String?,
    currentCallId: String?
): Boolean = !eventCallId.isNullOrEmpty() &&
    !currentCallId.isNullOrEmpty() &&
    eventCallId == currentCallId

/**
 * This applies only before a call id is bound; once one is set, equal client ids no longer match.
 */
internal fun matchesUnboundStartAttempt(
    eventClientCallId: String?,
    currentClientCallId: String?,
    currentCallId: String?
): Boolean = currentCallId.isNullOrEmpty() &&
    !eventClientCallId.isNullOrEmpty() &&
    eventClientCallId == currentClientCallId

/**
 * Only a caller-role authority acknowledges a start.
 */
internal fun matchesStartAckAuthority(
    expectedClientCallId: String?,
    authorityClientCallId: String?,
    authorityRole: String?
): Boolean = !expectedClientCallId.isNullOrEmpty() &&
    expectedClientCallId == authorityClientCallId &&
    authorityRole == "caller"

internal fun matchesCurrentTermination(
    eventCallId: String?,
    eventClientCallId: String?,
    currentCallId: String?,
    currentClientCallId: String?
): Boolean = matchesBoundCall(eventCallId, currentCallId) ||
    matchesUnboundStartAttempt(eventClientCallId, currentClientCallId, currentCallId)

internal fun ringDeadlineAuthorityDisposition(
    expectedCallId: String,
    localRole: String,
    authorityCallId: String?,
    authorityRole: String?,
    authorityStatus: Int?,
    authorityState: String?,
    acceptedByThisDevice: Boolean
): RingDeadlineAuthorityDisposition {
    // A different call or role in the snapshot ends the local call.
    if (!matchesBoundCall(authorityCallId, expectedCallId) || authorityRole != localRole) {
        return RingDeadlineAuthorityDisposition.END_LOCAL
    }
    return when {
        // With status 1 the caller restores, but a callee restores only if it accepted on this
        // device; otherwise it ends.
        authorityStatus == 1 ->
            if (localRole == "caller" || acceptedByThisDevice) {
                RingDeadlineAuthorityDisposition.RESTORE_CONNECTED
            } else {
                RingDeadlineAuthorityDisposition.END_LOCAL
            }
        // Any other status, including null, ends locally.
        authorityStatus == 0 && authorityState == "ringing" ->
            RingDeadlineAuthorityDisposition.CONTINUE_RINGING
        else -> RingDeadlineAuthorityDisposition.END_LOCAL
    }
}

internal fun acceptTimeoutAuthorityDisposition(
    expectedCallId: String,
    authorityCallId: String?,
    authorityRole: String?,
    authorityStatus: Int?,
    authorityState: String?,
    acceptedByThisDevice: Boolean
): AcceptTimeoutAuthorityDisposition {
    // The role is fixed to callee, so a caller-role snapshot always yields END_LOCAL.
    return when (ringDeadlineAuthorityDisposition(
        expectedCallId = expectedCallId,
        localRole = "callee",
        authorityCallId = authorityCallId,
        authorityRole = authorityRole,
        authorityStatus = authorityStatus,
        authorityState = authorityState,
        acceptedByThisDevice = acceptedByThisDevice
    )) {
        RingDeadlineAuthorityDisposition.RESTORE_CONNECTED ->
            AcceptTimeoutAuthorityDisposition.RESTORE_CONNECTED
        RingDeadlineAuthorityDisposition.CONTINUE_RINGING ->
            AcceptTimeoutAuthorityDisposition.REJECT_IF_RINGING
        RingDeadlineAuthorityDisposition.END_LOCAL ->
            AcceptTimeoutAuthorityDisposition.END_LOCAL
    }
}

internal fun isStrictlyNewerIncoming(
    incomingStartedAt: Long,
    incomingCallId: String,
    currentStartedAt: Long,
    currentCallId: String
): Boolean {
    if (incomingStartedAt > currentStartedAt) return true
    if (incomingStartedAt < currentStartedAt) return false
    // Same start time: fall back to comparing numeric call ids.
    val incoming = incomingCallId.toLongOrNull() ?: Long.MIN_VALUE
    val current = currentCallId.toLongOrNull() ?: Long.MIN_VALUE
    return incoming > current
}

/*
 * Re-adopts an ended call only when the payload matches, status is connected, this device
 * accepted, and no terminal control was recorded.
 */
package com.example.ppim.data.call

object AcceptAuthorityRecoveryDecision {
    fun shouldAdoptFromEnded(
        payloadMatches: Boolean,
        statusConnected: Boolean,
        acceptedByThisDevice: Boolean,
        hasRecordedTerminalControl: Boolean
    ): Boolean =
        payloadMatches &&
            statusConnected &&
            acceptedByThisDevice &&
            !hasRecordedTerminalControl
}

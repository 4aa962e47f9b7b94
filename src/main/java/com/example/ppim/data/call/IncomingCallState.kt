/*
 * The states are idle; ringing with remaining time plus an optional in-flight action and message;
 * accepted with its payload; or ended with a message and possibly no payload.
 */
package com.example.ppim.data.call

/**
 * UI state of the single incoming call invitation.
 */
sealed interface IncomingCallState {
    data object Idle : IncomingCallState
    data class Accepted(val payload: CallPushPayload) : IncomingCallState
    data class Ringing(
        val payload: CallPushPayload,
        val remainingMs: Long,
        val acting: IncomingCallAction? = null,
        val message: String? = null
    ) : IncomingCallState
    data class Ended(val payload: CallPushPayload?, val message: String) : IncomingCallState
}

/*
 * Records whether the input was a call_control envelope, plus its payload if valid.
 */
package com.example.ppim.data.call

data class CallControlDecodeResult(
    val isControlEnvelope: Boolean,
    val payload: CallControlPayload?
)

/*
 * A terminal call event: call id, version, message, optional client call id.
 */
package com.example.ppim.data.call

data class CallTerminationSignal(
    val callId: String,
    val eventVersion: Int,
    val message: String,
    val clientCallId: String? = null,
)

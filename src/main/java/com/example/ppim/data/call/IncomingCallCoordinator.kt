package com.example.ppim.data.call

/**
 * Both values must match exactly. Parsed payloads hold a lowercase callUuid, so uppercase input
 * never matches.
 */
internal fun CallPushPayload.hasIdentity(callId: String, callUuid: String): Boolean =
    this.callId == callId && this.callUuid == callUuid

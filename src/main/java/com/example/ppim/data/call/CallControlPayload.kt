/*
 * Decoded call control message, with a helper that decides dismissal per device.
 */
package com.example.ppim.data.call

data class CallControlPayload(
    val schemaVersion: Int,
    val event: CallControlEvent,
    val eventVersion: Int,
    val callId: String,
    val callUuid: String,
    val exceptDeviceId: String?,
    val clientCallId: String?
) {
    /**
     * ENDED dismisses everywhere; ANSWERED dismisses on every device except exceptDeviceId.
     */
    fun shouldDismissOn(deviceId: String): Boolean =
        event == CallControlEvent.ENDED || exceptDeviceId != deviceId
}

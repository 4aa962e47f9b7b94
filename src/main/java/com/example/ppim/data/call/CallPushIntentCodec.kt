/*
 * Carries a CallPushPayload in an Intent as a JSON string extra under one fixed key, and parses
 * that extra back with CallPushPayloadCodec.
 */
package com.example.ppim.data.call

import android.content.Intent

object CallPushIntentCodec {
    private const val EXTRA_PAYLOAD = "ppim_incoming_call_payload_v2"

    fun put(intent: Intent, payload: CallPushPayload): Intent =
        intent.putExtra(EXTRA_PAYLOAD, CallPushPayloadCodec.toJson(payload))

    fun read(intent: Intent?): CallPushPayload? =
        CallPushPayloadCodec.parseOrNull(intent?.getStringExtra(EXTRA_PAYLOAD))
}

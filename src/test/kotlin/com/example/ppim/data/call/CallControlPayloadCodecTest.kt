/*
 * Checks CallControlPayloadCodec's decoding of call_control envelopes. A decode result can be a
 * valid control with a payload, an envelope whose payload is rejected (null), or no control
 * envelope at all.
 */
package com.example.ppim.data.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallControlPayloadCodecTest {
    /**
     * Values are raw JSON fragments, so string values carry their own quotes. Keys in fields
     * replace the base's keys because map plus overwrites.
     */
    private fun envelope(vararg fields: Pair<String, String>): String {
        val base = mapOf(
            "type" to "\"call_control\"", "schema_version" to "2", "event" to "\"call.answered\"",
            "event_version" to "\"2\"", "call_id" to "\"17\"", "call_uuid" to "\"123E4567-E89B-12D3-A456-426614174000\"",
            "except_device_id" to "\"dev-1\""
        ) + fields
        // Produces {"key":value,...} from the merged entries.
        return base.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    @Test
    fun decodesAnAnsweredControl() {
        val result = CallControlPayloadCodec.decode(envelope())
        val payload = result.payload!!
        assertTrue(result.isControlEnvelope)
        assertEquals(CallControlEvent.ANSWERED, payload.event)
        // The upper-case UUID comes back lower-cased.
        assertEquals("123e4567-e89b-12d3-a456-426614174000", payload.callUuid)
        // The device named in except_device_id keeps the call; any other device dismisses it.
        assertFalse(payload.shouldDismissOn("dev-1"))
        assertTrue(payload.shouldDismissOn("dev-2"))
    }

    @Test
    fun rejectsInvalidControls() {
        // A different type, or a JSON array, is not treated as a control envelope at all.
        assertFalse(CallControlPayloadCodec.decode("""{"type":"call_invite"}""").isControlEnvelope)
        assertFalse(CallControlPayloadCodec.decode("[1]").isControlEnvelope)
        // Each case replaces one field: call_id as a number, call_id with a leading zero,
        // schema_version 3, event_version as the number 3, a 65-character device id, and a UUID
        // that is not five groups of hex. The type stays call_control, so each result is still an
        // envelope, but with no payload.
        for (bad in listOf(
            "call_id" to "17", "call_id" to "\"007\"", "schema_version" to "3",
            "event_version" to "3", "except_device_id" to "\"${"d".repeat(65)}\"",
            "call_uuid" to "\"1-2-3-4-5\""
        )) {
            val result = CallControlPayloadCodec.decode(envelope(bad))
            assertTrue(bad.toString(), result.isControlEnvelope)
            assertNull(bad.toString(), result.payload)
        }
        // The unquoted event_version 3 rejected above for call.answered is accepted with
        // call.ended, together with a null except_device_id.
        val ended = CallControlPayloadCodec.decode(envelope("event" to "\"call.ended\"", "event_version" to "3", "except_device_id" to "null"))
        assertEquals(CallControlEvent.ENDED, ended.payload!!.event)
    }
}

/*
 * Decodes raw JSON into call control payloads in two stages. decode first checks that the input is
 * a JSON object whose type is call_control, and anything else is reported as not a control
 * envelope. parseCurrentOrNull then validates schema, event, versions and ids, returning null on
 * any failure, so a recognized envelope can still carry no payload. The field readers trim values
 * and treat blank as absent.
 */
package com.example.ppim.data.call

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.Locale
import java.util.UUID

object CallControlPayloadCodec {
    private const val TYPE_CALL_CONTROL = "call_control"
    private const val CURRENT_SCHEMA = 2
    private const val EVENT_ANSWERED = "call.answered"
    private const val EVENT_ENDED = "call.ended"
    private const val ANSWERED_VERSION = 2
    private const val ENDED_VERSION = 3
    private const val MAX_DEVICE_ID_LENGTH = 64
    private const val MAX_CLIENT_CALL_ID_LENGTH = 128

    fun decode(raw: String?): CallControlDecodeResult {
        if (raw.isNullOrBlank()) return CallControlDecodeResult(false, null)
        // Malformed JSON, or a non-object root where asJsonObject throws, is caught and reported
        // as not an envelope.
        val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
            ?: return CallControlDecodeResult(false, null)
        if (string(root, "type") != TYPE_CALL_CONTROL) {
            return CallControlDecodeResult(false, null)
        }
        return CallControlDecodeResult(true, parseCurrentOrNull(root))
    }

    private fun parseCurrentOrNull(root: JsonObject): CallControlPayload? {
        // Versions may be JSON strings or numbers, but ids must be JSON strings.
        val schemaVersion = intField(root, "schema_version") ?: return null
        val eventVersion = intField(root, "event_version") ?: return null
        val callId = strictString(root, "call_id") ?: return null
        val callUuid = strictString(root, "call_uuid") ?: return null
        // For example, call_id "42" passes, while "042", "0" or "-5" fail.
        if (schemaVersion != CURRENT_SCHEMA || !isPositiveLong(callId)) return null
        if (!isCanonicalUuid(callUuid)) return null
        val event = when (string(root, "event")) {
            EVENT_ANSWERED -> {
                if (eventVersion != ANSWERED_VERSION) return null
                CallControlEvent.ANSWERED
            }
            EVENT_ENDED -> {
                if (eventVersion != ENDED_VERSION) return null
                CallControlEvent.ENDED
            }
            else -> return null
        }

        val exceptDeviceId = strictString(root, "except_device_id")
        val clientCallId = strictString(root, "client_call_id")
        // ANSWERED must name the device to exclude; ENDED may omit it, and its length is then
        // unchecked.
        if (event == CallControlEvent.ANSWERED &&
            (exceptDeviceId == null || exceptDeviceId.length > MAX_DEVICE_ID_LENGTH)) {
            return null
        }
        if (clientCallId != null && clientCallId.length > MAX_CLIENT_CALL_ID_LENGTH) return null

        return CallControlPayload(
            schemaVersion = schemaVersion,
            event = event,
            eventVersion = eventVersion,
            callId = callId,
            callUuid = callUuid.lowercase(Locale.US),
            exceptDeviceId = exceptDeviceId,
            clientCallId = clientCallId
        )
    }

        /**
         * This lenient reader accepts strings or numbers and turns numbers into text;
         * non-primitives, JSON null and blank values give null.
         */
        private fun string(root: JsonObject, name: String): String? {
        val element = root.get(name) ?: return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        if (!primitive.isString && !primitive.isNumber) return null
        return runCatching { element.asString.trim() }.getOrNull()?.takeIf {
            it.isNotBlank()
        }
    }

        /**
         * Only JSON strings are accepted here, so a numeric id such as 42 is rejected.
         */
        private fun strictString(root: JsonObject, name: String): String? {
        val element = root.get(name) ?: return null
        return element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.let { runCatching { it.asString.trim() }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
    }

    private fun intField(root: JsonObject, name: String): Int? =
        string(root, name)?.toIntOrNull()

    private fun isPositiveLong(value: String): Boolean {
        val parsed = value.toLongOrNull() ?: return false
        // The round trip rejects leading zeros: "007" parses to 7 but prints as "7".
        return parsed > 0L && parsed.toString() == value
    }

    private fun isCanonicalUuid(value: String): Boolean {
        val normalized = value.lowercase(Locale.US)
        // UUID.fromString also accepts short forms like 1-1-1-1-1, so requiring the lowercase
        // round trip keeps only canonical 36-character text.
        return runCatching { UUID.fromString(normalized).toString() == normalized }
            .getOrDefault(false)
    }
}

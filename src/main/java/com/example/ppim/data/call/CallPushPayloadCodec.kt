/*
 * Checks an incoming-call push JSON string and turns it into a CallPushPayload, and writes a
 * payload back to JSON. parseOrNull reads every required field first. It then checks the schema,
 * the type and event tags, the event version, the ids, the UUID form, the call type and the
 * timestamps, and returns null on the first failure instead of throwing. The private JsonObject
 * extensions accept a field only as a non-blank trimmed primitive. strictString also requires a
 * JSON string, while int and long accept a JSON number or numeric text.
 */
package com.example.ppim.data.call

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID

object CallPushPayloadCodec {
    private const val TYPE_CALL_INVITE = "call_invite"
    private const val EVENT_CALL_INCOMING = "call.incoming"
    private const val CURRENT_SCHEMA = 2

    /**
     * Returns null for null, blank or unparsable input, and for a root that is an array or
     * primitive, because asJsonObject throws and runCatching absorbs it.
     */
    fun parseOrNull(raw: String?): CallPushPayload? {
        if (raw.isNullOrBlank()) return null
        val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return null
        val schema = root.int("schema_version") ?: return null
        val eventVersion = root.int("event_version") ?: return null
        val callId = root.strictString("call_id") ?: return null
        val callUuid = root.strictString("call_uuid") ?: return null
        val callerId = root.strictString("caller_id") ?: return null
        val callerName = root.string("caller_name") ?: return null
        val callType = root.int("call_type") ?: return null
        val recipientUserId = root.strictString("recipient_user_id") ?: return null
        val startedAt = root.long("started_at") ?: return null
        val ringDeadlineAt = root.long("ring_deadline_at") ?: return null
        val serverTime = root.long("server_time") ?: return null
        // The schema is checked only after all required fields are read, so a missing field
        // rejects the payload whatever its schema; only CURRENT_SCHEMA, 2, passes.
        if (schema != CURRENT_SCHEMA) return null
        if (root.string("type") != TYPE_CALL_INVITE || root.string("event") != EVENT_CALL_INCOMING) return null
        // Ids stay strings but must parse as a Long above zero: "42" passes, while "0", "-3" and
        // "4x" fail.
        if (eventVersion != 1 || !callId.isPositiveLong() || !callerId.isPositiveLong() || !recipientUserId.isPositiveLong()) return null
        val normalizedUuid = callUuid.lowercase(Locale.US)
        // Only canonical lowercase UUID strings are accepted
        if (!runCatching { UUID.fromString(normalizedUuid).toString() == normalizedUuid }.getOrDefault(false)) return null
        if (callerName.isBlank() || callType !in 0..1 || startedAt <= 0 || ringDeadlineAt <= 0 || serverTime <= 0) return null
        // The ring deadline must lie strictly after server time: a deadline of 1000 with a server
        // time of 1000 yields null.
        return if (ringDeadlineAt > serverTime) {
            CallPushPayload(
                schemaVersion = schema,
                event = EVENT_CALL_INCOMING,
                eventVersion = eventVersion,
                callId = callId,
                callUuid = normalizedUuid,
                callerId = callerId,
                callerName = callerName.take(100),
                callerAvatarKey = root.string("caller_avatar_key"),
                callType = callType,
                recipientUserId = recipientUserId,
                startedAt = startedAt,
                ringDeadlineAt = ringDeadlineAt,
                serverTime = serverTime,
            )
        } else null
    }
    /**
     * call_type is written as text, which int() still accepts; a null avatar key is written as an
     * empty string, which string() reads back as null.
     */
    fun toJson(payload: CallPushPayload): String = JsonObject().apply {
        addProperty("type", "call_invite")
        addProperty("schema_version", payload.schemaVersion)
        addProperty("event", payload.event)
        addProperty("event_version", payload.eventVersion)
        addProperty("call_id", payload.callId)
        addProperty("call_uuid", payload.callUuid)
        addProperty("caller_id", payload.callerId)
        addProperty("caller_name", payload.callerName)
        addProperty("caller_avatar_key", payload.callerAvatarKey.orEmpty())
        addProperty("call_type", payload.callType.toString())
        addProperty("recipient_user_id", payload.recipientUserId)
        addProperty("started_at", payload.startedAt)
        addProperty("ring_deadline_at", payload.ringDeadlineAt)
        addProperty("server_time", payload.serverTime)
    }.toString()

    private fun JsonObject.string(name: String): String? {
        val element = get(name) ?: return null
        // Booleans, nulls, objects and arrays yield null; numbers are read through their text
        // form.
        if (!element.isJsonPrimitive || (!element.asJsonPrimitive.isString && !element.asJsonPrimitive.isNumber)) return null
        return runCatching { element.asString.trim() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun JsonObject.strictString(name: String): String? {
        val element = get(name) ?: return null
        // Unlike string(), a JSON number yields null here, so "call_id": 42 rejects the payload
        // while "call_id": "42" passes.
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) return null
        return runCatching { element.asString.trim() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * A fractional value such as 2.5, or text beyond Int range, fails toIntOrNull and yields null.
     */
    private fun JsonObject.int(name: String): Int? = string(name)?.toIntOrNull()

    private fun JsonObject.long(name: String): Long? = string(name)?.toLongOrNull()

    private fun String.isPositiveLong(): Boolean = toLongOrNull()?.let { it > 0 } == true
}

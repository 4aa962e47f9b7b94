/*
 * Converts push-notification launch data into a PushDeeplinkBus.Target and turns targets back into
 * intent extras. Incoming data can come from flat Intent extras, from JSON held under the
 * JMessageExtra or n_extras wrapper keys, or from the intent's data string. JSON is reduced to the
 * same key-to-value map that extras give, so every route ends in parseRawTarget, which checks
 * account ownership and hands off to one per-kind parser based on the type key. writeTo writes a
 * target as flat extras that parseIntentOrNull reads back, pendingIntentIdentity derives a key per
 * target, and hasPushPayload and clear detect and strip the same keys.
 */
package com.example.ppim.push

import android.content.Intent
import androidx.core.os.BundleCompat
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.Serializable

object PushIntentContract {
    const val ACTION_OPEN_PUSH = "com.example.ppim.action.OPEN_PUSH"
    const val KEY_JMESSAGE_EXTRA = "JMessageExtra"

    const val KEY_TYPE = "type"
    const val KEY_CONV_ID = "conv_id"
    const val KEY_GROUP_ID = "group_id"
    const val KEY_MSG_ID = "msg_id"
    const val KEY_CONV_TYPE = "conv_type"
    const val KEY_CALL_ID = "call_id"
    const val KEY_CALLER_ID = "caller_id"
    const val KEY_CALL_TYPE = "call_type"
    const val KEY_REQUEST_ID = "request_id"
    const val KEY_NOTIFICATION_ID = "notification_id"
    const val KEY_RECIPIENT_USER_ID = "recipient_user_id"

    const val TYPE_MESSAGE = "msg"
    const val TYPE_CALL_INVITE = "call_invite"
    const val TYPE_CALL_MISSED = "call_missed"
    const val TYPE_FRIEND_REQUEST = "friend_request"
    const val TYPE_GROUP_INVITE = "group_invite"
    const val TYPE_GROUP_APPLY_PENDING = "group_apply_pending"
    const val TYPE_GROUP_INVITE_ACCEPTED = "group_invite_accepted"
    const val TYPE_SYSTEM = "system"

    /**
     * Payloads longer than this many characters (65536) are rejected before JSON parsing, and the
     * length is measured before trimming.
     */
    private const val MAX_PAYLOAD_LENGTH = 64 * 1024
    /**
     * Deepest level parsePayloadOrNull accepts: depths 0, 1 and 2 parse, so a payload can be
     * unwrapped at most twice, as a string inside a string or a wrapper inside an object, before
     * the attempt returns null.
     */
    private const val MAX_PAYLOAD_DEPTH = 2
    /**
     * The only fields read from extras or JSON objects and removed by clear; any other field in a
     * payload is ignored.
     */
    private val knownKeys = listOf(
        KEY_TYPE,
        KEY_CONV_ID,
        KEY_GROUP_ID,
        KEY_MSG_ID,
        KEY_CONV_TYPE,
        KEY_CALL_ID,
        KEY_CALLER_ID,
        KEY_CALL_TYPE,
        KEY_REQUEST_ID,
        KEY_NOTIFICATION_ID,
        KEY_RECIPIENT_USER_ID
    )
    /**
     * Keys whose value is itself a push payload, as JSON text or, inside JSON, a nested object;
     * they are tried in this order.
     */
    private val wrapperKeys = listOf(KEY_JMESSAGE_EXTRA, "n_extras")
    /**
     * Whole-string match for canonical decimal integers: "0", or an optional minus with no leading
     * zero, so "007", "+5", "1.0" and "" all fail.
     */
    private val INTEGER_PATTERN = Regex("0|-?[1-9][0-9]*")

    /**
     * Reads only the flat known extras, with no wrapper or data-string fallback and no demand for
     * an embedded recipient, so with ownerAccountId null the target's owner can be null. A null
     * intent, an intent without extras, or any exception while reading gives null.
     */
    fun parseIntentOrNull(intent: Intent?, ownerAccountId: Int? = null): PushDeeplinkBus.Target? {
        if (intent == null) return null
        return runCatching {
            val extras = intent.extras ?: return@runCatching null
            val raw = knownKeys.associateWith { key ->
                BundleCompat.getSerializable(extras, key, Serializable::class.java)
            }
            parseRawTarget(raw, ownerAccountId = ownerAccountId, requireEmbeddedOwner = false)
        }.getOrNull()
    }

    /**
     * Tries three sources in order and returns the first that yields a target: flat extras, then
     * each wrapper extra turned into text by toString, then intent.dataString parsed as JSON. Any
     * exception makes the whole result null.
     */
    fun parseLaunchIntentOrNull(intent: Intent?, ownerAccountId: Int? = null): PushDeeplinkBus.Target? {
        if (intent == null) return null
        return runCatching {
            // With no known account, the payload has to name its own recipient_user_id or it is
            // rejected.
            val requireEmbeddedOwner = ownerAccountId == null
            intent.extras?.let { extras ->
                val raw = knownKeys.associateWith { key ->
                    BundleCompat.getSerializable(extras, key, Serializable::class.java)
                }
                parseRawTarget(raw, ownerAccountId = ownerAccountId, requireEmbeddedOwner = requireEmbeddedOwner)?.let {
                    return@runCatching it
                }

                // A wrapper value whose text does not parse simply falls through to the next key.
                wrapperKeys.forEach { key ->
                    val payload = BundleCompat.getSerializable(extras, key, Serializable::class.java)?.toString()
                    parseLaunchPayloadOrNull(payload, ownerAccountId = ownerAccountId)?.let {
                        return@runCatching it
                    }
                }
            }

            // Also reached when the intent has no extras at all.
            parseLaunchPayloadOrNull(intent.dataString, ownerAccountId = ownerAccountId)
        }.getOrNull()
    }

    /**
     * Entry point for JSON text; an embedded recipient is required only when the caller asks for
     * it.
     */
    fun parseJsonOrNull(
        rawJson: String?,
        ownerAccountId: Int? = null,
        requireEmbeddedOwner: Boolean = false
    ): PushDeeplinkBus.Target? = parsePayloadOrNull(rawJson, ownerAccountId, requireEmbeddedOwner, depth = 0)

    /**
     * Launch-path JSON parsing: the embedded recipient is required exactly when ownerAccountId is
     * null, matching parseLaunchIntentOrNull.
     */
    internal fun parseLaunchPayloadOrNull(
        rawPayload: String?,
        ownerAccountId: Int? = null
    ): PushDeeplinkBus.Target? = parsePayloadOrNull(
        rawPayload,
        ownerAccountId = ownerAccountId,
        requireEmbeddedOwner = ownerAccountId == null,
        depth = 0
    )

    /**
     * Turns a key-to-value map into a target after resolving the owner. A given ownerAccountId
     * must be positive, a present recipient_user_id must be a canonical positive Int, and when
     * both exist they must be equal; the owner used is the embedded id, else the given one. For
     * example, given 7 with embedded "7" yields owner 7, embedded "8" yields null, and embedded
     * "abc" yields null even with no given owner.
     */
    internal fun parseRawTarget(
        raw: Map<String, Any?>,
        ownerAccountId: Int? = null,
        requireEmbeddedOwner: Boolean = false
    ): PushDeeplinkBus.Target? {
        if (ownerAccountId != null && ownerAccountId <= 0) return null
        val embeddedOwnerId = raw[KEY_RECIPIENT_USER_ID]
            ?.asPositiveIntStringOrNull()
            ?.toIntOrNull()
        // A present but malformed recipient is rejected rather than ignored, so it cannot fall
        // back to the caller's account.
        if (raw[KEY_RECIPIENT_USER_ID] != null && embeddedOwnerId == null) return null
        if (embeddedOwnerId != null && ownerAccountId != null && embeddedOwnerId != ownerAccountId) return null
        if (requireEmbeddedOwner && embeddedOwnerId == null) return null
        val targetOwnerId = embeddedOwnerId ?: ownerAccountId
        // The type is trimmed, so " msg " matches. A present type that is not a non-blank String,
        // such as a Boolean or blank text, ends the parse with null, and an absent type goes to
        // the null branch below.
        val type = raw[KEY_TYPE]?.let { it.asTextOrNull() ?: return null }
        return when (type) {
            TYPE_FRIEND_REQUEST -> parseFriendRequest(raw, targetOwnerId)
            TYPE_GROUP_INVITE -> parseGroupEvent(raw, targetOwnerId, PushDeeplinkBus.Kind.GROUP_INVITE)
            TYPE_GROUP_APPLY_PENDING -> parseGroupEvent(raw, targetOwnerId, PushDeeplinkBus.Kind.GROUP_APPLY_PENDING)
            TYPE_GROUP_INVITE_ACCEPTED -> parseGroupEvent(raw, targetOwnerId, PushDeeplinkBus.Kind.GROUP_INVITE_ACCEPTED)
            TYPE_MESSAGE -> parseConversation(raw, targetOwnerId)
            TYPE_CALL_INVITE -> parseCallInvite(raw, targetOwnerId)
            TYPE_CALL_MISSED -> parseCallMissed(raw, targetOwnerId)
            TYPE_SYSTEM -> parseSystem(raw, targetOwnerId)
            // A payload with no type is read as a message, so it still needs conv_type, msg_id and
            // the matching conversation id.
            null -> parseConversation(raw, targetOwnerId)
            else -> null
        }
    }

    /**
     * The owner goes into recipient_user_id as text, so a rebuilt intent carries its own recipient
     * check. Group kinds write no conv_type because parseGroupEvent derives it from the type.
     */
    fun writeTo(intent: Intent, target: PushDeeplinkBus.Target) {
        target.ownerAccountId?.let {
            intent.putExtra(KEY_RECIPIENT_USER_ID, it.toString())
        }
        when (target.kind) {
            PushDeeplinkBus.Kind.GROUP_INVITE,
            PushDeeplinkBus.Kind.GROUP_APPLY_PENDING,
            PushDeeplinkBus.Kind.GROUP_INVITE_ACCEPTED -> {
                intent.putExtra(
                    KEY_TYPE,
                    when (target.kind) {
                        // Only GROUP_INVITE_ACCEPTED can reach the else branch here, since the
                        // outer branch admits just the three group kinds.
                        PushDeeplinkBus.Kind.GROUP_INVITE -> TYPE_GROUP_INVITE
                        PushDeeplinkBus.Kind.GROUP_APPLY_PENDING -> TYPE_GROUP_APPLY_PENDING
                        else -> TYPE_GROUP_INVITE_ACCEPTED
                    }
                )
                intent.putExtra(KEY_REQUEST_ID, target.requestId)
                intent.putExtra(KEY_GROUP_ID, target.groupId)
            }
            PushDeeplinkBus.Kind.CONVERSATION -> {
                intent.putExtra(KEY_TYPE, TYPE_MESSAGE)
                intent.putExtra(KEY_CONV_TYPE, target.convType.toString())
                // Group conversations are keyed by group_id and others by conv_id, mirroring
                // parseConversation, which rejects a payload that carries the other id.
                if (target.convType == 1) {
                    intent.putExtra(KEY_GROUP_ID, target.groupId)
                } else {
                    intent.putExtra(KEY_CONV_ID, target.convId)
                }
                intent.putExtra(KEY_MSG_ID, target.msgId)
            }
            PushDeeplinkBus.Kind.CALL_INVITE -> {
                intent.putExtra(KEY_TYPE, TYPE_CALL_INVITE)
                intent.putExtra(KEY_CALL_ID, target.callId)
                intent.putExtra(KEY_CALLER_ID, target.callerId)
                intent.putExtra(KEY_CALL_TYPE, target.callType?.toString())
            }
            PushDeeplinkBus.Kind.CALL_MISSED -> {
                intent.putExtra(KEY_TYPE, TYPE_CALL_MISSED)
                intent.putExtra(KEY_CALL_ID, target.callId)
                intent.putExtra(KEY_CALLER_ID, target.callerId)
            }
            PushDeeplinkBus.Kind.FRIEND_REQUEST -> {
                intent.putExtra(KEY_TYPE, TYPE_FRIEND_REQUEST)
                intent.putExtra(KEY_REQUEST_ID, target.requestId)
            }
            PushDeeplinkBus.Kind.SYSTEM -> {
                intent.putExtra(KEY_TYPE, TYPE_SYSTEM)
                intent.putExtra(KEY_NOTIFICATION_ID, target.notificationId)
            }
        }
    }

    /**
     * Joins the owner, kind name and kind-specific ids: owner 7 with a group conversation on group
     * 42 gives "7:CONVERSATION:group:42", and a null owner gives "unbound:…". msgId is not part of
     * the key, so two messages in one conversation share an identity, and a call invite and a
     * missed call differ only by kind name.
     */
    internal fun pendingIntentIdentity(target: PushDeeplinkBus.Target): String {
        val owner = target.ownerAccountId?.toString() ?: "unbound"
        val payload = when (target.kind) {
            PushDeeplinkBus.Kind.GROUP_INVITE,
            PushDeeplinkBus.Kind.GROUP_APPLY_PENDING,
            PushDeeplinkBus.Kind.GROUP_INVITE_ACCEPTED ->
                "group_event:${target.groupId}:${target.requestId}"
            PushDeeplinkBus.Kind.CONVERSATION ->
                if (target.convType == 1) "group:${target.groupId}"
                else "conversation:${target.convType}:${target.convId}"
            PushDeeplinkBus.Kind.CALL_INVITE,
            PushDeeplinkBus.Kind.CALL_MISSED ->
                "call:${target.callId}"
            PushDeeplinkBus.Kind.FRIEND_REQUEST -> "friend:${target.requestId}"
            PushDeeplinkBus.Kind.SYSTEM -> "system:${target.notificationId}"
        }
        return "$owner:${target.kind.name}:$payload"
    }

    /**
     * True if any known key is present; a null intent or an exception from hasExtra gives false.
     */
    fun hasKnownExtra(intent: Intent?): Boolean = runCatching {
        intent != null && knownKeys.any(intent::hasExtra)
    }.getOrDefault(false)

    /**
     * Also counts wrapper extras and a data string that looksLikePushData accepts.
     */
    fun hasPushPayload(intent: Intent?): Boolean = runCatching {
        intent != null &&
            (hasKnownExtra(intent) ||
                wrapperKeys.any(intent::hasExtra) ||
                looksLikePushData(intent.dataString))
    }.getOrDefault(false)

    /**
     * Removes every known and wrapper extra, and clears the data URI only when it looks like push
     * data, so other launch data stays.
     */
    fun clear(intent: Intent) {
        knownKeys.forEach(intent::removeExtra)
        wrapperKeys.forEach(intent::removeExtra)
        if (looksLikePushData(intent.dataString)) {
            intent.data = null
        }
    }

    /**
     * An outer JSON string is unwrapped and parsed again, and an object is reduced to its known
     * keys for parseRawTarget. If that gives no target, each wrapper field is parsed one level
     * deeper, and each unwrap adds one to depth.
     */
    private fun parsePayloadOrNull(
        rawPayload: String?,
        ownerAccountId: Int?,
        requireEmbeddedOwner: Boolean,
        depth: Int
    ): PushDeeplinkBus.Target? {
        if (rawPayload.isNullOrBlank() ||
            rawPayload.length > MAX_PAYLOAD_LENGTH ||
            depth > MAX_PAYLOAD_DEPTH
        ) {
            return null
        }

        val trimmed = rawPayload.trim()
        // Malformed JSON gives null instead of throwing.
        val jsonElement = runCatching { JsonParser.parseString(trimmed) }.getOrNull() ?: return null
        // Handles double-encoded payloads: text like "\"{…}\"" parses to a JSON string, whose
        // content is parsed again at depth + 1.
        if (jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isString) {
            return parsePayloadOrNull(
                rawPayload = jsonElement.asString,
                ownerAccountId = ownerAccountId,
                requireEmbeddedOwner = requireEmbeddedOwner,
                depth = depth + 1
            )
        }
        if (!jsonElement.isJsonObject) return null

        val jsonObject = jsonElement.asJsonObject
        // Absent keys and JSON null are dropped. Strings and numbers become text, booleans stay
        // Boolean, and arrays or objects stay JsonElement, which every value helper rejects.
        val raw = knownKeys.mapNotNull { key ->
            val element = jsonObject.get(key)
            if (element == null || element.isJsonNull) return@mapNotNull null
            key to element.toRawPrimitive()
        }.toMap()

        // Flat keys win over wrappers. With an owner passed in,
        // {"n_extras":{"type":"friend_request","request_id":5}} finds no known keys at depth 0, so
        // it falls to the message parser and fails for lack of conv_type; the nested object is
        // then serialized and parsed at depth 1 into a FRIEND_REQUEST target.
        return parseRawTarget(
            raw = raw,
            ownerAccountId = ownerAccountId,
            requireEmbeddedOwner = requireEmbeddedOwner
        ) ?: wrapperKeys.firstNotNullOfOrNull { key ->
            val nestedPayload = jsonObject.get(key)
                ?.takeUnless { it.isJsonNull }
                ?.toNestedPayloadOrNull()
            parsePayloadOrNull(
                rawPayload = nestedPayload,
                ownerAccountId = ownerAccountId,
                requireEmbeddedOwner = requireEmbeddedOwner,
                depth = depth + 1
            )
        }
    }

    /**
     * A plain substring test on the raw text, so a URI containing "group_id" anywhere qualifies.
     * type, msg_id and the conversation and call type keys are not in the list.
     */
    private fun looksLikePushData(rawData: String?): Boolean {
        if (rawData.isNullOrBlank()) return false
        // Data that mentions a push wrapper or an id field is treated as a push payload.
        return listOf(
            KEY_JMESSAGE_EXTRA,
            "n_extras",
            KEY_RECIPIENT_USER_ID,
            KEY_CONV_ID,
            KEY_GROUP_ID,
            KEY_CALL_ID,
            KEY_REQUEST_ID,
            KEY_NOTIFICATION_ID
        ).any(rawData::contains)
    }

    /**
     * Inside JSON a wrapper may hold a nested object, which is re-serialized, or a string holding
     * JSON; numbers, booleans and arrays give null.
     */
    private fun JsonElement.toNestedPayloadOrNull(): String? = when {
        isJsonObject -> toString()
        isJsonPrimitive && asJsonPrimitive.isString -> asString
        else -> null
    }

    /**
     * Requires conv_type 0, 1 or 2 and a positive Long msg_id. Type 1 needs group_id and rejects
     * conv_id, while 0 and 2 need conv_id and reject group_id. For example, conv_type "1",
     * group_id "42" and msg_id "900" give a group target, but adding conv_id "3" gives null.
     */
    private fun parseConversation(
        raw: Map<String, Any?>,
        ownerAccountId: Int?
    ): PushDeeplinkBus.Target? {
        val convType = raw[KEY_CONV_TYPE]?.asIntOrNull() ?: return null
        if (convType !in setOf(0, 1, 2)) return null
        val msgId = raw[KEY_MSG_ID]?.asPositiveLongStringOrNull() ?: return null
        return if (convType == 1) {
            if (raw[KEY_CONV_ID] != null) return null
            val groupId = raw[KEY_GROUP_ID]?.asPositiveIntStringOrNull() ?: return null
            PushDeeplinkBus.Target(
                kind = PushDeeplinkBus.Kind.CONVERSATION,
                ownerAccountId = ownerAccountId,
                convType = convType,
                groupId = groupId,
                msgId = msgId
            )
        } else {
            if (raw[KEY_GROUP_ID] != null) return null
            val convId = raw[KEY_CONV_ID]?.asPositiveIntStringOrNull() ?: return null
            PushDeeplinkBus.Target(
                kind = PushDeeplinkBus.Kind.CONVERSATION,
                ownerAccountId = ownerAccountId,
                convId = convId,
                convType = convType,
                msgId = msgId
            )
        }
    }

    /**
     * Requires a positive Long call_id, a positive Int caller_id and a call_type of 0 or 1.
     */
    private fun parseCallInvite(
        raw: Map<String, Any?>,
        ownerAccountId: Int?
    ): PushDeeplinkBus.Target? {
        val callId = raw[KEY_CALL_ID]?.asPositiveLongStringOrNull() ?: return null
        val callerId = raw[KEY_CALLER_ID]?.asPositiveIntStringOrNull() ?: return null
        val callType = raw[KEY_CALL_TYPE]
            ?.asIntOrNull()
            ?.takeIf { it in 0 until 2 }
            ?: return null
        return PushDeeplinkBus.Target(
            kind = PushDeeplinkBus.Kind.CALL_INVITE,
            ownerAccountId = ownerAccountId,
            callId = callId,
            callType = callType,
            callerId = callerId
        )
    }

    /**
     * Needs the same ids as an invite, but call_type is optional; when present it must still be 0
     * or 1, though it is not stored on the target.
     */
    private fun parseCallMissed(
        raw: Map<String, Any?>,
        ownerAccountId: Int?
    ): PushDeeplinkBus.Target? {
        val callId = raw[KEY_CALL_ID]?.asPositiveLongStringOrNull() ?: return null
        val callerId = raw[KEY_CALLER_ID]?.asPositiveIntStringOrNull() ?: return null
        if (raw[KEY_CALL_TYPE] != null &&
            raw[KEY_CALL_TYPE]?.asIntOrNull()?.takeIf { it in 0..1 } == null
        ) return null
        return PushDeeplinkBus.Target(
            kind = PushDeeplinkBus.Kind.CALL_MISSED,
            ownerAccountId = ownerAccountId,
            callId = callId,
            callerId = callerId
        )
    }

    /**
     * Needs only a positive Int request_id.
     */
    private fun parseFriendRequest(
        raw: Map<String, Any?>,
        ownerAccountId: Int?
    ): PushDeeplinkBus.Target? {
        val requestId = raw[KEY_REQUEST_ID]?.asPositiveIntStringOrNull() ?: return null
        return PushDeeplinkBus.Target(
            kind = PushDeeplinkBus.Kind.FRIEND_REQUEST,
            ownerAccountId = ownerAccountId,
            requestId = requestId
        )
    }

    /**
     * Shared by the three group kinds and requires a positive request_id and group_id. convType is
     * 1 only for GROUP_INVITE_ACCEPTED and 0 otherwise, since no conv_type is read.
     */
    private fun parseGroupEvent(
        raw: Map<String, Any?>,
        ownerAccountId: Int?,
        kind: PushDeeplinkBus.Kind
    ): PushDeeplinkBus.Target? {
        val requestId = raw[KEY_REQUEST_ID]?.asPositiveIntStringOrNull() ?: return null
        val groupId = raw[KEY_GROUP_ID]?.asPositiveIntStringOrNull() ?: return null
        return PushDeeplinkBus.Target(
            kind = kind,
            ownerAccountId = ownerAccountId,
            convType = if (kind == PushDeeplinkBus.Kind.GROUP_INVITE_ACCEPTED) 1 else 0,
            requestId = requestId,
            groupId = groupId
        )
    }

    /**
     * notification_id is optional, and its absence gives a target with a null id, but a present
     * value that is not a positive Long rejects the payload.
     */
    private fun parseSystem(
        raw: Map<String, Any?>,
        ownerAccountId: Int?
    ): PushDeeplinkBus.Target? {
        val notificationId = raw[KEY_NOTIFICATION_ID]?.asPositiveLongStringOrNull()
        if (raw[KEY_NOTIFICATION_ID] != null && notificationId == null) return null
        return PushDeeplinkBus.Target(
            kind = PushDeeplinkBus.Kind.SYSTEM,
            ownerAccountId = ownerAccountId,
            notificationId = notificationId
        )
    }

    /**
     * Numbers keep their JSON text, so 42 becomes "42" and 1.5 becomes "1.5", which later fails
     * the integer pattern.
     */
    private fun JsonElement.toRawPrimitive(): Any? = when {
        !isJsonPrimitive -> this
        asJsonPrimitive.isBoolean -> asJsonPrimitive.asBoolean
        asJsonPrimitive.isString || asJsonPrimitive.isNumber -> asJsonPrimitive.asString
        else -> null
    }

    /**
     * Only Strings count; the text is trimmed, and empty text gives null.
     */
    private fun Any?.asTextOrNull(): String? = (this as? String)
        ?.trim()
        ?.takeIf(String::isNotEmpty)

    private fun Any?.asIntOrNull(): Int? = integerTextOrNull()?.toIntOrNull()

    /**
     * Returns the value re-rendered after trimming, so " 42 " becomes "42". "3000000000" overflows
     * Int and gives null here, though the Long variant accepts it.
     */
    private fun Any?.asPositiveIntStringOrNull(): String? = integerTextOrNull()
        ?.toIntOrNull()
        ?.takeIf { it > 0 }
        ?.toString()

    /**
     * The Long form of the same check, used for message, call and notification ids.
     */
    private fun Any?.asPositiveLongStringOrNull(): String? = integerTextOrNull()
        ?.toLongOrNull()
        ?.takeIf { it > 0L }
        ?.toString()

    /**
     * Accepts a trimmed String or a boxed integral number, while Double, Boolean and JsonElement
     * give null. The resulting text must then fully match INTEGER_PATTERN.
     */
    private fun Any?.integerTextOrNull(): String? = when (this) {
        is String -> trim()
        is Byte, is Short, is Int, is Long -> toString()
        else -> null
    }?.takeIf { it.matches(INTEGER_PATTERN) }
}

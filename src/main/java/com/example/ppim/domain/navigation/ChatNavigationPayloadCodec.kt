/*
 * Converts chat payloads to and from JSON, and decoding goes through the same validation as direct
 * creation.
 */
package com.example.ppim.domain.navigation

object ChatNavigationPayloadCodec {
    fun encode(payload: ChatNavigationPayload): String = navigationGson.toJson(payload)
    fun decode(value: String?): ChatNavigationPayload? {
        if (value == null) return null
        // Malformed JSON yields null instead of throwing, and createOrNull then drops payloads
        // whose message id is invalid.
        val wire = runCatching { navigationGson.fromJson(value, Wire::class.java) }.getOrNull() ?: return null
        return ChatNavigationPayload.createOrNull(wire.titleSeed, wire.targetMessageId, wire.highlightKeyword)
    }
    private data class Wire(val titleSeed: String? = null, val targetMessageId: String? = null, val highlightKeyword: String? = null)
}

/*
 * Converts search payloads to and from JSON.
 */
package com.example.ppim.domain.navigation

object InConvSearchNavigationPayloadCodec {
    fun encode(payload: InConvSearchNavigationPayload): String = navigationGson.toJson(payload)
    fun decode(value: String?): InConvSearchNavigationPayload? {
        if (value == null) return null
        val wire = runCatching { navigationGson.fromJson(value, Wire::class.java) }.getOrNull() ?: return null
        // Wire keeps keyword nullable, so JSON without it, such as "{}", decodes to null rather
        // than to a payload holding null.
        return InConvSearchNavigationPayload(wire.keyword ?: return null)
    }
    private data class Wire(val keyword: String? = null)
}

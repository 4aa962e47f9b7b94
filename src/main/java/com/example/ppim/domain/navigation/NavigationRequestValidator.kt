/*
 * Checks navigation inputs and creates random request ids.
 */
package com.example.ppim.domain.navigation

import java.util.Locale
import java.util.UUID

object NavigationRequestValidator {
    private val supportedConversationTypes = setOf(
        0,
        1,
        2,
    )
    /**
     * "42" gives 42, while "0", "-3", "abc" and null give null.
     */
    fun parseConversationId(value: String?): Int? = value?.toIntOrNull()?.takeIf { it > 0 }
    fun isValidConversationType(value: Int): Boolean = value in supportedConversationTypes
    fun isValidMessageId(value: String): Boolean = value.toLongOrNull()?.let { it > 0L } == true
    fun isValidRequestId(value: String?): Boolean {
        if (value == null) return false
        // fromString also accepts short forms like "1-1-1-1-1", whose padded toString then fails
        // the comparison below; uppercase input passes because it is lowercased first.
        val uuid = runCatching { UUID.fromString(value) }.getOrNull() ?: return false
        // Only accept the canonical textual form of the UUID
        return uuid.toString() == value.lowercase(Locale.ROOT)
    }
    fun newRequestId(): String = UUID.randomUUID().toString()
}

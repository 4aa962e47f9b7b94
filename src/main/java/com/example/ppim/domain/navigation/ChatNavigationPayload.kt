/*
 * Holds the optional inputs for opening a chat, plus a per-request key under which the encoded
 * payload is stored.
 */
package com.example.ppim.domain.navigation

data class ChatNavigationPayload(
    val titleSeed: String? = null,
    val targetMessageId: String? = null,
    val highlightKeyword: String? = null
) {
    companion object {
        fun createOrNull(
            titleSeed: String?,
            targetMessageId: String?,
            highlightKeyword: String?
        ): ChatNavigationPayload? {
            // A missing target passes, but a present one such as "0" or "abc" rejects the whole
            // payload.
            if (targetMessageId != null && !NavigationRequestValidator.isValidMessageId(targetMessageId)) return null
            return ChatNavigationPayload(titleSeed, targetMessageId, highlightKeyword)
        }
        fun stateKey(requestId: String): String = "chat_navigation_payload_$requestId"
    }
}

/*
 * Wraps one in-conversation search keyword with its own per-request storage key.
 */
package com.example.ppim.domain.navigation

data class InConvSearchNavigationPayload(val keyword: String) {
    companion object {
        fun stateKey(requestId: String): String = "in_conv_search_navigation_payload_$requestId"
    }
}

package com.example.ppim.data.remote.ws

/**
 * Decides how the reconnect loop treats an upgrade failure based on the HTTP status.
 */
enum class WsHandshakeFailurePolicy {
    /** HTTP 401 during the upgrade. */
    AUTH_RECOVERY,

    /** Any other status, or none. */
    TRANSIENT_RETRY;

    companion object {
        /**
         * Only 401 maps to auth recovery; null and every other status retry.
         */
        fun fromHttpStatus(status: Int?): WsHandshakeFailurePolicy = when (status) {
            401 -> AUTH_RECOVERY
            else -> TRANSIENT_RETRY
        }
    }
}

/*
 * Filters data bound for Bugly: only five listed custom keys pass, and user ids are trimmed.
 */
package com.example.ppim.util.crash

internal object BuglyDataPolicy {
    private val allowedCustomKeys = setOf(
        "app_version",
        "device_model",
        "environment",
        "sync_state",
        "ws_state"
    )

    private const val ANONYMOUS_USER_ID = "anonymous"

    fun allowsCustomKey(key: String): Boolean = key in allowedCustomKeys

    /**
     * For example, "  " becomes "anonymous" and " u1 " becomes "u1".
     */
    fun normalizeUserId(userId: String): String =
        userId.trim().ifEmpty { ANONYMOUS_USER_ID }
}

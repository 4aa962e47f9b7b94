/*
 * Starts only with the flag on and a non-blank ID.
 */
package com.example.ppim.util.crash

data class BuglyRuntimeConfig(
    val enabled: Boolean,
    val appId: String
) {
    val normalizedAppId = appId.trim()
    val canInitialize = enabled && normalizedAppId.isNotEmpty()
}

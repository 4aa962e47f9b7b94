/*
 * Holds version info per platform, each null when absent; enabled defaults to false.
 */
package com.example.ppim.data.remote.dto

data class VersionConfig(
    val enabled: Boolean = false,
    val ios: PlatformVersionInfo? = null,
    val android: PlatformVersionInfo? = null,
    val web: PlatformVersionInfo? = null
)

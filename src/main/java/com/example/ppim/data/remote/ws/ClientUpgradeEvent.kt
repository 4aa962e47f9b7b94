package com.example.ppim.data.remote.ws

import com.example.ppim.data.remote.dto.VersionConfig

/**
 * 客户端升级提示：updateType 为 "force"（低于最低构建号）或 "recommend"（低于最新构建号）。
 */
data class ClientUpgradeEvent(
    val updateType: String,
    val latestVersion: String,
    val latestBuild: Long = 0L,
    val downloadUrl: String? = null,
    val notes: String? = null
) {
    /** Events parsed from a socket frame may miss fields; only a known type with a version counts. */
    fun isValid(): Boolean =
        (updateType == TYPE_FORCE || updateType == TYPE_RECOMMEND) && !latestVersion.isNullOrBlank()

    companion object {
        const val TYPE_FORCE = "force"
        const val TYPE_RECOMMEND = "recommend"

        /**
         * Compares this build with the Android entry of the public config. Null when checks are
         * disabled, there is no Android entry, or this build is already the latest.
         */
        fun resolve(version: VersionConfig?, myVersionCode: Int): ClientUpgradeEvent? {
            if (version == null || !version.enabled) return null
            val android = version.android ?: return null
            val type = when {
                myVersionCode < android.min_build -> TYPE_FORCE
                myVersionCode < android.latest_build -> TYPE_RECOMMEND
                else -> return null
            }
            return ClientUpgradeEvent(
                updateType = type,
                latestVersion = android.latest?.takeIf { it.isNotBlank() } ?: android.latest_build.toString(),
                latestBuild = android.latest_build,
                downloadUrl = android.url,
                notes = android.notes
            )
        }
    }
}

/*
 * Captures build identity from BuildConfig and derives uptime from CrashManager's recorded launch
 * time when capture() runs; for example, a launch at 1,000 ms and a capture at 6,000 ms give an
 * uptimeMs of 5,000.
 */
package com.example.ppim.util.crash

import com.example.ppim.BuildConfig

data class AppSnapshot(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val isDebug: Boolean,
    val launchTimestamp: Long,
    val uptimeMs: Long
) {
    companion object {
        fun capture(): AppSnapshot {
            val launchTime = CrashManager.launchTimestamp
            return AppSnapshot(
                packageName = BuildConfig.APPLICATION_ID,
                versionName = BuildConfig.VERSION_NAME,
                versionCode = BuildConfig.VERSION_CODE.toLong(),
                isDebug = BuildConfig.DEBUG,
                launchTimestamp = launchTime,
                uptimeMs = System.currentTimeMillis() - launchTime
            )
        }
    }
}

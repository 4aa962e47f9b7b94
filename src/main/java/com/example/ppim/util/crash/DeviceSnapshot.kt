/*
 * Builds a one-time record of the device through the companion's capture(): model, OS level, first
 * listed ABI, JVM heap figures, free space on the data partition, and whether any of a fixed set
 * of su paths exists. Every size is truncated to whole MB by integer division.
 */
package com.example.ppim.util.crash

import android.os.Build
import android.os.Environment
import java.io.File

/**
 * 设备信息快照
 */
data class DeviceSnapshot(
    val model: String,
    val sdkInt: Int,
    val release: String,
    val abi: String,
    val totalMemoryMB: Long,
    val availableMemoryMB: Long,
    val freeDiskMB: Long,
    val isLowMemory: Boolean,
    val isRooted: Boolean,
) {
    companion object {
        fun capture(): DeviceSnapshot {
            val runtime = Runtime.getRuntime()
            // This is the heap ceiling from maxMemory, not physical RAM; for example, a 256 MB
            // ceiling with 200 MB in use gives a headroom of 56, so isLowMemory is false.
            val totalMB = runtime.maxMemory() / 1024 / 1024
            // Heap currently reserved minus the free part of that reservation, which is what live
            // objects occupy.
            val usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
            // Headroom left up to the heap ceiling, in whole MB; below 50 it sets
            // isLowMemory.
            val freeMB = totalMB - usedMB
            // Queries the partition that holds the data directory; availableBytes counts only
            // bytes usable by apps.
            val statFs = android.os.StatFs(Environment.getDataDirectory().path)
            val diskMB = statFs.availableBytes / 1024 / 1024

            return DeviceSnapshot(
                model = Build.MODEL,
                sdkInt = Build.VERSION.SDK_INT,
                release = Build.VERSION.RELEASE,
                abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
                totalMemoryMB = totalMB,
                availableMemoryMB = freeMB,
                freeDiskMB = diskMB,
                isLowMemory = freeMB < 50,
                isRooted = checkRooted(),
            )
        }

        /** 检查常见 su 路径是否存在 */
        private fun checkRooted(): Boolean {
            val suPaths = arrayOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
            )
            // Stops at the first path that exists; if none of the five exist, the result is false.
            return suPaths.any { File(it).exists() }
        }
    }
}

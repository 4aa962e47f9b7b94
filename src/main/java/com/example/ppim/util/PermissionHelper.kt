/*
 * Supplies the runtime permission arrays that screens request before using the camera, the
 * microphone or shared storage. The two storage getters recompute on each read.
 */
package com.example.ppim.util

import android.Manifest
import android.os.Build

/**
 * 各场景需要的运行时权限。存储权限只在 Android 10 以下需要（清单中 WRITE_EXTERNAL_STORAGE 限 28）。
 */
object PermissionHelper {
    val cameraPermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    val audioRecordPermissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

    val saveToAlbumPermissions: Array<String>
        get() = legacyStoragePermissions()

    val downloadAttachmentPermissions: Array<String>
        get() = legacyStoragePermissions()

    private fun legacyStoragePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            // From Android 10 on, this array is empty, so callers have nothing to request before
            // saving or downloading.
            emptyArray()
        }
}

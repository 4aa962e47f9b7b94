/*
 * Lists features that need runtime permissions, each with title, purpose and impact texts.
 * permissions maps a scene to its Android permission strings, and isSatisfied checks them against
 * a context.
 */
package com.example.ppim.ui.components

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.ppim.util.PermissionHelper

enum class PermissionScene(
    val title: String,
    val purpose: String,
    val impact: String
) {
    QR_SCAN("相机权限", "用于扫描二维码，添加好友或加入群聊", "将无法使用扫一扫功能"),
    VOICE_MESSAGE("麦克风权限", "用于录制并发送语音消息", "将无法发送语音消息"),
    CALL_AUDIO("麦克风权限", "用于语音通话时采集您的声音", "将无法进行语音通话"),
    CALL_VIDEO("相机和麦克风权限", "用于视频通话时采集您的画面与声音", "将无法进行视频通话"),
    NOTIFICATION("通知权限", "用于及时提醒您新消息和来电", "可能无法及时收到新消息、来电提醒"),
    SAVE_TO_ALBUM("存储权限", "用于将图片、视频保存到您的相册", "将无法保存到相册"),
    DOWNLOAD_ATTACHMENT("存储权限", "用于在您点击下载文件时，将该文件保存到设备的下载目录", "将无法下载并打开该文件");

    fun permissions(): Array<String> = when (this) {
        QR_SCAN -> PermissionHelper.cameraPermissions
        VOICE_MESSAGE -> PermissionHelper.audioRecordPermissions
        CALL_AUDIO -> PermissionHelper.audioRecordPermissions
        // Concatenates both arrays, so this scene is satisfied only when camera and microphone are
        // both granted.
        CALL_VIDEO -> PermissionHelper.cameraPermissions + PermissionHelper.audioRecordPermissions
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, the empty array
        // makes isSatisfied return true.
        NOTIFICATION -> if (Build.VERSION.SDK_INT >= 33) arrayOf("android.permission.POST_NOTIFICATIONS") else emptyArray<String>()
        SAVE_TO_ALBUM -> PermissionHelper.saveToAlbumPermissions
        DOWNLOAD_ATTACHMENT -> PermissionHelper.downloadAttachmentPermissions
    }

    /**
     * Returns true only when every listed permission is PERMISSION_GRANTED; a single missing grant
     * yields false.
     */
    fun isSatisfied(context: Context): Boolean =
        permissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

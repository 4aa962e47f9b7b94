package com.example.ppim.ui.screen

import android.content.Context
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupNoticeFileDto
import com.example.ppim.data.remote.dto.NoticeFileInfo
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.util.DownloadState
import com.example.ppim.util.FileDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 通知文件点击处理
 * 已下载 → 调系统打开；未下载 → 下载中提示 / 申请权限后派发下载
 */
private suspend fun openNoticeFile(
    fileInfo: NoticeFileInfo,
    context: Context,
    configManager: ConfigManager,
    permissionRequester: PermissionRequester,
    scope: CoroutineScope,
    file: GroupNoticeFileDto
) {
    val state = FileDownloadManager.getDownloadState(fileInfo.storage_key)
    if (state is DownloadState.Downloaded) {
        when (val result = FileDownloadManager.openFile(context, fileInfo.storage_key, state)) {
            FileDownloadManager.OpenFileResult.Success -> {}
            FileDownloadManager.OpenFileResult.NoAppAvailable ->
                PPToastManager.showWarning("未找到可打开此文件的应用")
            FileDownloadManager.OpenFileResult.FileNotFound ->
                PPToastManager.showError("文件已删除，请重新下载")
            is FileDownloadManager.OpenFileResult.Error ->
                PPToastManager.showError("打开失败：${result.message}")
        }
        return
    }
    // A download already running for this storage_key only shows a notice, so a second one is
    // never started for the same file.
    if (state is DownloadState.Downloading) {
        PPToastManager.showInfo("正在下载中...")
        return
    }
    val fullUrl = configManager.getFullUrl(fileInfo.storage_key)
    // An empty full URL never starts a download.
    if (fullUrl.isNotEmpty()) {
        // The download is started only from the permission callback, inside scope, and is not
        // awaited by this function.
        permissionRequester.request(PermissionScene.DOWNLOAD_ATTACHMENT) {
            scope.launch {
                FileDownloadManager.startDownload(
                    fullUrl,
                    fileInfo.storage_key,
                    file.display_name.ifBlank { fileInfo.name }
                )
            }
        }
    } else {
        PPToastManager.showError("无效的文件地址")
    }
}

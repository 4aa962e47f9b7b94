/*
 * Decides what tapping an attachment does, based on its recorded download state. A downloaded file
 * is opened, with a toast for each failure outcome. A download in progress only shows a notice. A
 * file that was never downloaded or failed is downloaded again once the download permission is
 * granted.
 */
package com.example.ppim.ui.screen

import android.content.Context

import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.util.DownloadState
import com.example.ppim.util.FileDownloadManager

import kotlinx.coroutines.CoroutineScope

class DownloadOrOpenTask(
    private val storageKey: String,
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val permissionRequester: PermissionRequester,
    private val scope: CoroutineScope,
    private val fileName: String,
) {
    suspend fun run() {
        val state = FileDownloadManager.getDownloadState(storageKey)
        when (state) {
            is DownloadState.Downloaded -> {
                // openFile receives the Downloaded state itself. Success needs no feedback, so
                // only the other three results raise a toast.
                val result = FileDownloadManager.openFile(context, storageKey, state)
                when (result) {
                    FileDownloadManager.OpenFileResult.Success -> Unit

                    FileDownloadManager.OpenFileResult.NoAppAvailable -> {
                        PPToastManager.showWarning("未找到可打开此文件的应用")
                    }

                    FileDownloadManager.OpenFileResult.FileNotFound -> {
                        PPToastManager.showError("文件已删除，请重新下载")
                    }

                    is FileDownloadManager.OpenFileResult.Error -> {
                        PPToastManager.showError("打开失败：${result.message}")
                    }
                }
            }
            is DownloadState.Downloading -> {
                PPToastManager.showInfo("正在下载中...")
            }
            is DownloadState.NotDownloaded, is DownloadState.Failed -> {
                val fullUrl = viewModel.configManager.getFullUrl(storageKey)
                // An empty URL from getFullUrl counts as unusable, so the permission request is
                // skipped and an error toast is shown instead.
                if (fullUrl.isNotEmpty()) {
                    permissionRequester.request(PermissionScene.DOWNLOAD_ATTACHMENT) {
                        // Runs only inside the permission callback, and launches its own coroutine
                        // in the captured scope rather than suspending this run.
                        StartDownloadAction(scope, fullUrl, storageKey, fileName).invoke()
                    }
                } else {
                    PPToastManager.showError("无效的文件地址")
                }
            }
        }
    }
}

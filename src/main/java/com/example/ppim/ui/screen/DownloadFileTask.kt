/*
 * Suspending wrapper that hands a file URL, storage key and file name to
 * FileDownloadManager.startDownload; StartDownloadAction launches it in a coroutine.
 */
package com.example.ppim.ui.screen

import com.example.ppim.util.FileDownloadManager

class DownloadFileTask(
    private val fileUrl: String,
    private val storageKey: String,
    private val fileName: String,
) {
    suspend fun run() {
        FileDownloadManager.startDownload(fileUrl, storageKey, fileName)
    }
}

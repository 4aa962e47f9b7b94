/*
 * Runs one download and records its outcome in the shared download state.
 */
package com.example.ppim.util

import com.example.ppim.util.FileDownloadManager.DownloadTask
import java.util.concurrent.CancellationException

internal suspend fun FileDownloadManager.runDownloadJob(
        fileUrl: String,
        storageKey: String,
        displayName: String,
        task: DownloadTask
    ) {
        try {
            downloadFile(fileUrl, storageKey, displayName, task)
        } catch (e: CancellationException) {
            L.d("DOWNLOAD: cancelled storageKey=$storageKey")
            updateStateIfCurrent(storageKey, task, DownloadState.NotDownloaded)
            // The exception is rethrown after the reset so that the coroutine still ends as
            // cancelled.
            throw e
        } catch (e: Exception) {
            L.e("DOWNLOAD: failed storageKey=$storageKey", e)
            updateStateIfCurrent(
                storageKey,
                task,
                DownloadState.Failed(e.message ?: "下载失败")
            )
        } finally {
        // The two-argument remove deletes the entry only while it still maps to this task, so a
        // newer download under the same key is kept.
        downloadTasks.remove(storageKey, task)
    }
}

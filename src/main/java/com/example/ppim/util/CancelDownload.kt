/*
 * Cancels one download by removing its task and resetting its state to NotDownloaded under the
 * task lock, then cancels the network call and the job after the lock is released.
 */
package com.example.ppim.util

import kotlinx.coroutines.sync.withLock

internal suspend fun FileDownloadManager.cancelDownload(storageKey: String) {
        val task = taskLock.withLock {
            val cancelledTask = downloadTasks.remove(storageKey)
            if (cancelledTask != null) {
                updateState(storageKey, DownloadState.NotDownloaded)
            }
            cancelledTask
        }
        // A key with no active task is logged and ignored.
        if (task == null) {
            L.d("DOWNLOAD: cancel ignored storageKey=$storageKey reason=no-active-task")
            return
        }
        task.call?.cancel()
        task.job?.cancel()
        L.d("DOWNLOAD: cancel storageKey=$storageKey")
    }

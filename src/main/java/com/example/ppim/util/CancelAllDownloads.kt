package com.example.ppim.util

import kotlinx.coroutines.sync.withLock

internal suspend fun FileDownloadManager.cancelAll() {
        // Snapshot and clear the tasks under the lock; the calls and jobs are cancelled after it is released.
        val tasks = taskLock.withLock {
            val snapshot = downloadTasks.entries.map { it.key to it.value }
            downloadTasks.clear()
            // Each cleared key is set back to NotDownloaded inside the lock, before any call or
            // job is cancelled.
            snapshot.forEach { (storageKey, _) ->
                updateState(storageKey, DownloadState.NotDownloaded)
            }
            snapshot
        }
        tasks.forEach { (_, task) ->
            task.call?.cancel()
            task.job?.cancel()
        }
        L.d("DOWNLOAD: All downloads cancelled")
    }

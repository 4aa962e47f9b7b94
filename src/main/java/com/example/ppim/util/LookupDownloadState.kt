/*
 * Delegates the state lookup for a storage key to FileDownloadManager.lookupDownloadState.
 */
package com.example.ppim.util

internal suspend fun FileDownloadManager.lookupStateFor(storageKey: String): DownloadState =
        FileDownloadManager.lookupDownloadState(storageKey)

/*
 * A file counts as downloaded when a stored URI exists for its key.
 */
package com.example.ppim.util

internal fun FileDownloadManager.isFileDownloaded(storageKey: String): Boolean =
        getDownloadedUri(storageKey) != null

package com.example.ppim.util

/**
 * Sealed, so a when over these four states is exhaustive and needs no else branch.
 */
sealed class DownloadState {
    /** Not yet downloaded. */
    object NotDownloaded : DownloadState()

    /** Download in progress, with the current [progress]. */
    data class Downloading(val progress: Int) : DownloadState()

    /** Fully downloaded; [contentUri] points to the local content. */
    data class Downloaded(val contentUri: String) : DownloadState()

    /** Download failed; [reason] describes the error. */
    data class Failed(val reason: String) : DownloadState()
}

/*
 * No-argument callback that launches a DownloadFileTask in the given scope, so a caller such as a
 * permission callback does not have to suspend.
 */
package com.example.ppim.ui.screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StartDownloadAction(
    private val scope: CoroutineScope,
    private val fileUrl: String,
    private val storageKey: String,
    private val fileName: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            DownloadFileTask(fileUrl, storageKey, fileName).run()
        }
    }
}

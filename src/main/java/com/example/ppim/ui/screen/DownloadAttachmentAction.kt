/*
 * Turns a (storageKey, fileName) callback into a coroutine launch. Each call starts a
 * DownloadOrOpenTask in the given scope, so the caller returns at once while the task decides
 * whether to open the file, report on it, or download it.
 */
package com.example.ppim.ui.screen

import android.content.Context

import com.example.ppim.ui.components.PermissionRequester
import com.example.ppim.ui.viewmodel.ChatViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadAttachmentAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: ChatViewModel,
    private val permissionRequester: PermissionRequester,
) : (String, String) -> Unit {
    override fun invoke(storageKey: String, fileName: String) {
        scope.launch {
            DownloadOrOpenTask(storageKey, context, viewModel, permissionRequester, scope, fileName).run()
        }
    }
}

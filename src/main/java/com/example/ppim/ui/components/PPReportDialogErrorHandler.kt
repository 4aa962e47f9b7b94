/*
 * Acts as a (String) -> Unit error callback, showing each message through toastManager.showError.
 */
package com.example.ppim.ui.components

/**
 * 举报对话框错误消息处理器
 */
class PPReportDialogErrorHandler(
    private val toastManager: PPToastManager
) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        toastManager.showError(errorMsg)
    }
}

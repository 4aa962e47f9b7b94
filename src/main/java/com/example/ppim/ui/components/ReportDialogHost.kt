/*
 * Shows the report dialog only for a non-null ReportTarget. The form state for each target (menu
 * expanded, selected reason id, description) is created here and handed as mutable states to
 * PPReportDialogColumnContent, which draws the form and reports back through onSubmit. Submission
 * trims the description and goes through ReportDialogViewModel.submitReport. On success a toast is
 * shown and the dialog closes; errors go to a PPReportDialogErrorHandler and the dialog stays
 * open.
 */
package com.example.ppim.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.viewmodel.ReportDialogViewModel

/** 举报原因：id 与文字 */
private val reportReasons = listOf(
    1 to "垃圾广告",
    2 to "色情低俗",
    3 to "诈骗",
    4 to "辱骂骚扰",
    5 to "违法违规",
    0 to "其他"
)

/**
 * A report type missing from this map gets an empty label through orEmpty below.
 */
private val reportTypeLabels = mapOf(
    ReportTarget.MESSAGE to "消息",
    ReportTarget.USER to "用户",
    ReportTarget.GROUP to "群聊",
    ReportTarget.DYNAMIC_POST to "动态",
    ReportTarget.DYNAMIC_COMMENT to "评论"
)

/**
 * 举报对话框宿主：target 为 null 时不显示；提交成功提示后关闭，失败只提示。
 */
@Composable
fun ReportDialogHost(
    target: ReportTarget?,
    onDismiss: () -> Unit
) {
    if (target == null) return
    val viewModel: ReportDialogViewModel = hiltViewModel()
    val isLoading = viewModel.isSubmitting.collectAsState().value
    // Keyed on the target, so a new target starts from a clean form.
    val reasonExpanded = remember(target) { mutableStateOf(false) }
    // Defaults to the first reason's id, 1, not to 0, which is the other reason.
    val selectedReason = remember(target) { mutableIntStateOf(reportReasons.first().first) }
    val description = remember(target) { mutableStateOf("") }
    val onError = remember { PPReportDialogErrorHandler(PPToastManager) }
    // While isSubmitting is true, back presses and outside taps are ignored, so the dialog stays
    // up until the submission ends.
    Dialog(onDismissRequest = { if (!isLoading) onDismiss() }) {
        Surface(shape = PPIMShapes.Dialog, color = MaterialTheme.colorScheme.surface) {
            PPReportDialogColumnContent(
                typeLabel = reportTypeLabels[target.reportType].orEmpty(),
                isLoading = isLoading,
                reasonExpanded = reasonExpanded,
                reasons = reportReasons,
                selectedReason = selectedReason,
                description = description,
                onDismiss = onDismiss,
                onSubmit = { reason, text ->
                    viewModel.submitReport(target, reason, text.trim(), onSuccess = {
                        PPToastManager.showSuccess("举报已提交")
                        onDismiss()
                    }, onError = onError)
                }
            ).Content()
        }
    }
}

/*
 * Shows a modal bottom sheet where the user writes a bug description and turns on log sending,
 * then submits both through BugReportViewModel. Every field is read from the view model's state
 * flows, and each edit is written straight back to it, so the model holds the only copy of the
 * form. Two effects watch the submit result: success shows a toast, clears the result and closes
 * the sheet, while an error shows a toast and clears it but keeps the sheet open. While a submit
 * is running, the sheet cannot be dismissed and the button is disabled.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.BugReportViewModel

/**
 * 故障报告 Bottom Sheet.
 *
 * 字段:
 *  - description: 文本框 (必填)
 *  - allowSendLog: Switch
 *
 * - **submit**: 调 [BugReportViewModel.submit]
 * - **i18n**: 中文硬编码
 *
 * @param onDismiss     关闭 sheet 回调
 * @param onSubmittedToast 提交成功/失败给父层的提示
 * @param model         故障报告 ViewModel
 */
@Composable
fun BugReportSheet(
    onDismiss: () -> Unit,
    onSubmittedToast: (String) -> Unit,
    model: BugReportViewModel = hiltViewModel()
) {
    // With partial expansion skipped, the sheet opens fully expanded and has no half-height
    // resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each collectAsState subscribes to a model flow, so any change from the model recomposes the
    // sheet.
    val description = model.description.collectAsState()
    val allowSend = model.allowSendLog.collectAsState()
    val submitting = model.submitting.collectAsState()
    val success = model.submitSuccess.collectAsState()
    val error = model.submitError.collectAsState()
    val focusManager = LocalFocusManager.current

    // 成功 → toast + 关 sheet
    LaunchedEffect(success.value) {
        // The effect also runs once on first composition with the current value, so this null
        // check stops a toast from appearing as soon as the sheet opens.
        if (success.value != null) {
            onSubmittedToast("故障报告已提交,感谢您的反馈")
            // The result is consumed before dismissing. If consumeSuccess clears the value, the
            // effect restarts on the new key and does nothing in the null branch, so the toast is
            // not shown twice.
            model.consumeSuccess()
            onDismiss()
        }
    }
    // 错误 → toast (不关 sheet)
    LaunchedEffect(error.value) {
        // The error value is itself the toast text. After consumeError, the sheet stays open so
        // the user can edit the text and submit again.
        error.value?.let {
            onSubmittedToast(it)
            model.consumeError()
        }
    }

    // The onDismissRequest lambda below handles swipe-down and scrim taps. These are ignored while
    // submitting.value is true. Otherwise the model is reset before the parent hears about the
    // dismissal, so the next opening starts from a cleared form.
    ModalBottomSheet(
        onDismissRequest = {
            if (!submitting.value) {
                model.reset()
                onDismiss()
            }
        },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Horizontal padding is applied outside the scroll, so it stays fixed. Bottom padding is
        // applied inside, so it scrolls with the content and leaves space under the button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.spaceL)
                .verticalScroll(rememberScrollState())
                .padding(bottom = Dimensions.spaceL)
        ) {
            // ==================== Hero header ====================
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A fixed 36.dp tile on the error container colour, with the emoji centred in it
                // by the Box.
                Surface(
                    modifier = Modifier.size(36.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
                        Text(
                            text = "🐞",
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
                Spacer(modifier = Modifier.width(Dimensions.spaceM))
                Column {
                    Text(
                        text = "故障报告",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "描述遇到的问题,我们会尽快定位",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // ==================== 故障描述 ====================
            Text(
                text = "故障描述",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(Dimensions.spaceS))
            // This is a controlled field: each keystroke goes to updateDescription, and the text
            // shown is whatever the description flow emits back. The height starts at least at
            // 120.dp or 4 lines and stops growing at 10 lines.
            OutlinedTextField(
                value = description.value,
                onValueChange = { model.updateDescription(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp),
                placeholder = { Text("请描述遇到的问题..") },
                shape = RoundedCornerShape(12.dp),
                minLines = 4,
                maxLines = 10
            )

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // ==================== 发送日志 Switch ====================
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {
                Row(
                    modifier = Modifier
                        .padding(Dimensions.spaceM)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all the width the switch does not need,
                    // which keeps the switch pinned to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "发送系统日志",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "包含设备信息/约10分钟的系统日志(出现1001错误则重置时间)",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(modifier = Modifier.width(Dimensions.spaceM))
                    // The switch's checked state comes only from the model. Tapping it calls
                    // setAllowSendLog and does not flip anything locally.
                    Switch(
                        checked = allowSend.value,
                        onCheckedChange = { model.setAllowSendLog(it) }
                    )
                }
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // ==================== 提交按钮 ====================
            val canSubmit = description.value.trim().isNotEmpty() &&
                allowSend.value && !submitting.value
            // canSubmit needs three things: a description that is not blank once trimmed, the log
            // switch on, and no submit in progress. For example, "   " trims to empty and disables
            // the button, and text with the switch off also disables it.
            Button(
                onClick = {
                    focusManager.clearFocus()
                    model.submit()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp)
            ) {
                // Only this branch is drawn while submitting, and the button is already disabled
                // at that time through canSubmit. The spinner uses onPrimary to match the label
                // colour.
                if (submitting.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                    Spacer(modifier = Modifier.width(Dimensions.spaceS))
                    Text("提交中", style = MaterialTheme.typography.labelLarge)
                } else {
                    // Idle label. Its colour is set explicitly to onPrimary, while the label in
                    // the submitting branch uses the button's default content colour.
                    Text("提交", style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onPrimary)
                }
            }
        }
    }
}

/*
 * Renders the body of a report dialog: a title, a reason dropdown, a description field and cancel
 * and submit buttons. The caller owns the MutableState holders for the dropdown's open flag, the
 * chosen reason and the description, so this class reads and writes them, and the reason menu gets
 * the same holders. isLoading is a plain Boolean, so a new value takes effect only when the caller
 * builds a new instance. While it is true, open and close requests from the dropdown box are
 * ignored, and the text field and both buttons are disabled. Submit hands the current reason and
 * description to onSubmit without checking them.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 举报对话框内容列
 */
class PPReportDialogColumnContent(
    private val typeLabel: String,
    private val isLoading: Boolean,
    private val reasonExpanded: MutableState<Boolean>,
    private val reasons: List<Pair<Int, String>>,
    private val selectedReason: MutableIntState,
    private val description: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onSubmit: (Int, String) -> Unit
) {
    /**
     * The opt-in is needed because ExposedDropdownMenuBox is experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        // An edit that would make the description longer than 500 characters is dropped whole: at
        // 498 characters, pasting 5 more gives 503, so the value stays at 498.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 标题
            Text(
                text = "举报$typeLabel",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )

            // 原因选择
            ExposedDropdownMenuBox(
                expanded = reasonExpanded.value,
                onExpandedChange = { if (!isLoading) reasonExpanded.value = it }
            ) {
                // The menu gets the same selectedReason and reasonExpanded holders, so a choice
                // made there is what the submit button later reads.
                PPReportDialogReasonMenu(
                    reasons = reasons,
                    isLoading = isLoading,
                    selectedReason = selectedReason,
                    reasonExpanded = reasonExpanded
                )
            }

            // 描述输入
            OutlinedTextField(
                value = description.value,
                onValueChange = { if (it.length <= 500) description.value = it },
                label = { reportDialogLabel() },
                placeholder = { reportDialogPlaceholder() },
                modifier = Modifier.fillMaxWidth().height(100.dp),
                enabled = !isLoading,
                maxLines = 4
            )

            // 按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While loading, this button is disabled, so the dialog cannot be dismissed
                // through it.
                TextButton(
                    onClick = onDismiss,
                    enabled = !isLoading
                ) { reportDialogDismissText() }
                // This puts an 8dp gap between cancel and submit.
                Spacer(Modifier.width(8.dp))
                // The lambda reads selectedReason and description when clicked, so it sends their
                // latest values.
                Button(
                    onClick = { onSubmit(selectedReason.value, description.value) },
                    enabled = !isLoading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) { PPReportDialogSubmitText(isLoading) }
            }
        }
    }
}

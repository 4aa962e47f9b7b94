/*
 * Collects one string in an alert dialog and passes the final text to onConfirm; the text being
 * edited lives only inside this composable. The caller drives isLoading: while it is true, the
 * field, cancel and outside-tap dismissal are off and confirm shows a spinner, so a pending
 * request can't be cancelled or sent twice. The caller closes the dialog itself.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes

/**
 * 单行/多行输入对话框：输入不超过 maxLength；allowBlank 为 false 时空白不能确认；
 * 加载中确认按钮显示转圈且不可点。
 */
@Composable
fun PPInputDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    initialValue: String = "",
    placeholder: String = "",
    hint: String? = null,
    maxLength: Int = Int.MAX_VALUE,
    showCount: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = 1,
    isLoading: Boolean = false,
    allowBlank: Boolean = true,
    initialFocused: Boolean = false
) {
    // Seeded from initialValue only on first composition and saved across configuration changes. A
    // later change to initialValue is ignored while the dialog stays composed.
    var text by rememberSaveable { mutableStateOf(initialValue) }
    val focusRequester = remember { FocusRequester() }
    if (initialFocused) {
        // Keyed on Unit, so focus is requested once when the dialog first appears, not on every
        // recomposition.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
    // Confirm is enabled only when not loading and, if allowBlank is false, when the text has a
    // non-space character: "  " keeps it disabled, " a " enables it.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)) {
                // An edit that would pass maxLength is dropped whole, not cut. With maxLength 5
                // and "abcd", pasting "xy" leaves "abcd". singleLine follows maxLines == 1.
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= maxLength) text = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    placeholder = { Text(placeholder) },
                    supportingText = if (showCount || hint != null) {
                        { Text(if (showCount) "${text.length}/$maxLength" else hint.orEmpty()) }
                    } else null,
                    enabled = !isLoading,
                    singleLine = maxLines == 1,
                    minLines = minLines,
                    maxLines = maxLines,
                    shape = PPIMShapes.InputField
                )
                // When showCount and hint are both set, the supporting slot shows the count, such
                // as "3/20", so the hint moves to its own line below.
                if (showCount && hint != null) {
                    Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(text) },
                enabled = !isLoading && (allowBlank || text.isNotBlank())
            ) {
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(Dimensions.iconS), strokeWidth = Dimensions.borderThick)
                } else {
                    Text("确定")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) { Text("取消") }
        },
        shape = PPIMShapes.Dialog
    )
}

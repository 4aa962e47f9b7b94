/*
 * Fills the submit button's row with its label. While loading, the label reads "提交中..." and is
 * preceded by a small spinner and an 8dp gap. Otherwise only "提交举报" is shown.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 提交按钮内容 */
@Composable
internal fun RowScope.PPReportDialogSubmitText(isLoading: Boolean) {
    if (isLoading) {
        // The spinner is 16dp with a 2dp stroke so it fits inline beside the text.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.onError, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
    }
    val submitText = if (isLoading) "提交中..." else "提交举报"
    Text(submitText)
}

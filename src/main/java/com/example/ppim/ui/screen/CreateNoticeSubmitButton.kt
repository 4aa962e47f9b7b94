/*
 * Draws a text button for a row that submits the form. A spinner appears while isSubmitting is
 * true, and the label depends on edit mode.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.theme.Dimensions

internal class CreateNoticeSubmitButton(
    private val onSubmit: () -> Unit,
    private val canSubmit: Boolean,
    private val isEditMode: Boolean,
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        // Only canSubmit enables the button, and isSubmitting only adds the spinner, so any
        // blocking of repeat taps while submitting has to come through canSubmit.
        TextButton(onClick = onSubmit, enabled = canSubmit) {
            // Reading the MutableState here makes this content recompose when the submitting flag
            // flips.
            if (isSubmitting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(Dimensions.spaceS))
            }
            // Edit mode shows 保存 (save); otherwise the button shows 发布 (publish).
            Text(if (isEditMode) "保存" else "发布")
        }
    }
}

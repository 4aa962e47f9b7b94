/*
 * Renders a two-field form for a real name and an ID card number. The fields read and write
 * MutableState holders owned by the caller, so the caller can validate and submit. Each edit
 * clears the matching error, and both fields are disabled while isSubmitting is true.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.theme.Dimensions

/**
 * All five states are shared with the caller. This class only ever clears the errors and never
 * sets them.
 */
private class RealNameFormContent(
    private val realName: MutableState<String>,
    private val realNameError: MutableState<String?>,
    private val isSubmitting: MutableState<Boolean>,
    private val idCard: MutableState<String>,
    private val idCardError: MutableState<String?>
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(Dimensions.spaceM)) {
            PPTextField(
                value = realName.value,
                onValueChange = { realName.value = it; realNameError.value = null },
                label = "真实姓名",
                placeholder = "请输入真实姓名",
                isError = realNameError.value != null,
                errorMessage = realNameError.value,
                enabled = !isSubmitting.value,
                imeAction = ImeAction.Next
            )

            Spacer(modifier = Modifier.height(Dimensions.spaceM))

            // Every edit is uppercased and then stripped to digits and X, so a typed "12 34-5x" is
            // stored as "12345X".
            PPTextField(
                value = idCard.value,
                onValueChange = { newValue ->
                    // 只允许数字和X
                    val filtered = newValue.uppercase().filter { it.isDigit() || it == 'X' }
                    if (filtered.length <= 18) {
                        // This runs only when the filtered text is at most 18 characters. A longer
                        // edit is dropped whole, so the field keeps its old value and its current
                        // error.
                        idCard.value = filtered
                        idCardError.value = null
                    }
                },
                label = "身份证号",
                placeholder = "请输入身份证号",
                isError = idCardError.value != null,
                errorMessage = idCardError.value,
                enabled = !isSubmitting.value,
                imeAction = ImeAction.Done
            )
        }
    }
}

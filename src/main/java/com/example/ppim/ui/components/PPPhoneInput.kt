/*
 * Wraps PPTextField as a phone-number field that only ever reports strings of digits, at most 11
 * of them.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * 手机号输入框：只收数字，最多 11 位。
 */
@Composable
fun PPPhoneInput(
    modifier: Modifier = Modifier,
    value: String = "",
    onValueChange: (String) -> Unit = {},
    enabled: Boolean = true,
    label: String = "手机号",
    placeholder: String = "请输入手机号",
    imeAction: ImeAction = ImeAction.Next
) {
    // Non-digits are stripped before the length check, so pasting "138-0013-8000" yields
    // "13800138000". An edit giving more than 11 digits is dropped whole, leaving the value
    // unchanged.
    PPTextField(
        value = value,
        onValueChange = { input ->
            val digits = input.filter { it.isDigit() }
            if (digits.length <= 11) onValueChange(digits)
        },
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        enabled = enabled,
        keyboardType = KeyboardType.Phone,
        imeAction = imeAction
    )
}

/*
 * Pairs a digits-only code field with a send button whose label and enabled state follow the
 * caller's countdown. There is no timer here: the caller must lower countdown each second and
 * bring it back to 0 to allow resending. The preview functions at the end render named states from
 * PPSmsCodeInputPreviews inside PPIMTheme.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme

/**
 * 短信验证码输入：6 位数字输入框，旁边是“获取验证码”按钮，倒计时中显示剩余秒数且不可点。
 */
@Composable
fun PPSmsCodeInput(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    countdown: Int = 0,
    onResendCode: () -> Unit = {},
    canResend: Boolean = true,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    isSending: Boolean = false,
    onImeAction: () -> Unit = {}
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
    ) {
        // Uses the same filter as the phone field with a limit of 6. Non-digits are removed first,
        // and an edit leaving more than 6 digits is dropped. The keyboard's Done action calls
        // onImeAction.
        PPTextField(
            value = value,
            onValueChange = { input ->
                val digits = input.filter { it.isDigit() }
                if (digits.length <= 6) onValueChange(digits)
            },
            modifier = Modifier.weight(1f),
            label = "验证码",
            placeholder = "请输入验证码",
            enabled = enabled,
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            onImeAction = onImeAction
        )
        // A countdown of 45 shows "45s" and disables the button. At 0 the send label shows, and
        // the button is enabled only if enabled and canResend are both true. A negative countdown
        // shows the send label but stays disabled, since the check is countdown == 0. isSending is
        // passed as isLoading.
        PPButton(
            text = if (countdown > 0) "${countdown}s" else "获取验证码",
            onClick = onResendCode,
            type = PPButtonType.Secondary,
            enabled = enabled && canResend && countdown == 0,
            isLoading = isSending
        )
    }
}

@Preview(name = "空", showBackground = true)
@Composable
private fun PPSmsCodeInputEmptyPreview() {
    PPIMTheme { PPSmsCodeInputPreviews.emptyCodeOnSurface() }
}

@Preview(name = "倒计时", showBackground = true)
@Composable
private fun PPSmsCodeInputCountdownPreview() {
    PPIMTheme { PPSmsCodeInputPreviews.countingDownOnSurface() }
}

@Preview(name = "可重发", showBackground = true)
@Composable
private fun PPSmsCodeInputResendPreview() {
    PPIMTheme { PPSmsCodeInputPreviews.resendEnabledOnSurface() }
}

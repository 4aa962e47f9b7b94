/*
 * Holds composable lambdas that render PPSmsCodeInput in fixed states: empty, counting down with a
 * filled code, and resend enabled. Each state has a twin that wraps it in a Material 3 Surface
 * padded by 16.dp. The twins call the base lambdas, so editing a base state changes its wrapped
 * twin too.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * PPSmsCodeInput 预览内容
 */
object PPSmsCodeInputPreviews {
    /**
     * Uses an empty code, countdown 0 and resend disabled. The other states change only the code,
     * countdown or canResend arguments.
     */
    internal val emptyCode: @Composable () -> Unit = @Composable {
        PPSmsCodeInput(
            "", {}, countdown = 0, onResendCode = {}, canResend = false, true)
    }

    internal val emptyCodeOnSurface: @Composable () -> Unit = @Composable {
        Surface(Modifier.padding(16.dp)) {
            emptyCode()
        }
    }

    internal val countingDown: @Composable () -> Unit = @Composable {
        PPSmsCodeInput(
            "123456", {}, countdown = 58, onResendCode = {}, canResend = false, true)
    }

    internal val countingDownOnSurface: @Composable () -> Unit = @Composable {
        Surface(Modifier.padding(16.dp)) {
            countingDown()
        }
    }

    /**
     * Same empty state as emptyCode, but resend is enabled.
     */
    internal val resendEnabled: @Composable () -> Unit = @Composable {
        PPSmsCodeInput(
            "",
            {},
            countdown = 0,
            onResendCode = {},
            canResend = true,
            true
        )
    }

    internal val resendEnabledOnSurface: @Composable () -> Unit = @Composable {
        Surface(Modifier.padding(16.dp)) {
            resendEnabled()
        }
    }
}

package com.example.ppim.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * PPSmsCodeInput 预览内容
 */
object ComposableSingletonsPPSmsCodeInputKt {
    /**
     * Empty code, zero timer and resend disabled.
     */
    internal val lambda1: @Composable () -> Unit = @Composable {
        PPSmsCodeInput(
            "", {}, countdown = 0, onResendCode = {}, canResend = false, true)
    }

    internal val lambda2: @Composable () -> Unit = @Composable {
        // Each state is shown inside a Surface padded by 16dp.
        Surface(Modifier.padding(16.dp)) {
            lambda1()
        }
    }

    /**
     * Six-digit code with 58 seconds left and resend still disabled.
     */
    internal val lambda3: @Composable () -> Unit = @Composable {
        PPSmsCodeInput(
            "123456", {}, countdown = 58, onResendCode = {}, canResend = false, true)
    }

    internal val lambda4: @Composable () -> Unit = @Composable {
        Surface(Modifier.padding(16.dp)) {
            lambda3()
        }
    }

    /**
     * Same empty state as lambda1, but resend is enabled.
     */
    internal val lambda5: @Composable () -> Unit = @Composable {
        PPSmsCodeInput(
            "",
            {},
            countdown = 0,
            onResendCode = {},
            canResend = true,
            true
        )
    }

    internal val lambda6: @Composable () -> Unit = @Composable {
        Surface(Modifier.padding(16.dp)) {
            lambda5()
        }
    }
}

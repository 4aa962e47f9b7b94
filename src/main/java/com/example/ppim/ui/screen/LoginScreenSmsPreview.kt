/*
 * Shows the login screen in SMS mode in the Compose tooling preview by rendering
 * LoginScreenContent from a LoginUiState that sets only the mode.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ppim.ui.viewmodel.LoginMode
import com.example.ppim.ui.viewmodel.LoginUiState

@Preview(showBackground = true)
@Composable
private fun LoginScreenSmsPreview() {
    // All callbacks are empty lambdas, so the preview draws the SMS layout, but no input, button
    // press or captcha action reaches any handler.
    LoginScreenContent(
        uiState = LoginUiState(mode = LoginMode.SMS),
        onModeChange = {},
        onUsernameChange = {},
        onPasswordChange = {},
        onPhoneChange = {},
        onSmsCodeChange = {},
        onCaptchaCodeChange = {},
        onLoginWithPassword = {},
        onSendSms = {},
        onLoginWithSms = {},
        onRefreshCaptcha = {},
        onShowSmsCaptchaDialog = {},
        onCaptchaDismiss = {},
        onSmsCaptchaCodeChange = {},
        onRefreshSmsCaptcha = {},
        onNavigateToRegister = {},
        onNavigateToForgotPassword = {},
        onOpenPrivacyPolicy = {},
        onOpenUserAgreement = {}
    )
}

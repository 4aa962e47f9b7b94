/*
 * Renders the login form in the Compose tooling preview in password mode with a username filled
 * in, by passing a fixed LoginUiState to LoginScreenContent. Every callback is an empty lambda, so
 * typing or tapping in the preview changes nothing.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ppim.ui.viewmodel.LoginMode
import com.example.ppim.ui.viewmodel.LoginUiState

@Preview(showBackground = true)
@Composable
private fun LoginScreenPasswordPreview() {
    // Only mode and username are given here; every other LoginUiState field keeps its default
    // value.
    LoginScreenContent(
        uiState = LoginUiState(
            mode = LoginMode.PASSWORD,
            username = "testuser"
        ),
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

/*
 * Lays out one step of the registration flow from RegisterUiState: a step indicator from step 2
 * on, that step's form, one primary button, a back button and the bottom links. It holds no state
 * of its own. Every value comes from uiState or the two consent flags passed in, and every user
 * action leaves through a callback. The primary button works out its label and its click
 * separately, and both check shouldRetryRegistrationComplete before looking at the step. A
 * non-blank registerToken locks the step 0 fields, the feedback link and the agreement checkbox
 * together.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.ppim.R
import com.example.ppim.ui.components.AgreementConsent
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.RegisterUiState
import com.example.ppim.ui.viewmodel.canSubmitRegistrationPrimaryAction
import com.example.ppim.ui.viewmodel.shouldRetryRegistrationComplete

/**
 * 注册主内容
 */
@Composable
internal fun ColumnScope.RegisterContent(
    uiState: RegisterUiState,
    onUsernameChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmitBasicInfo: () -> Unit,
    onPhoneChange: (String) -> Unit,
    onAuthCodeChange: (String) -> Unit,
    onShowSmsCaptchaDialog: () -> Unit,
    onVerifyRegistration: () -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onVerifyRegisterCaptcha: () -> Unit,
    realNameConsentAccepted: Boolean,
    onRealNameChange: (String) -> Unit,
    onIdCardChange: (String) -> Unit,
    onRealNameConsentChange: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onRegisterRealName: () -> Unit,
    onCompleteRegister: () -> Unit,
    onGoBack: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    agreementChecked: Boolean,
    onAgreementCheckedChange: (Boolean) -> Unit,
    onOpenUserAgreement: () -> Unit,
    onBackToLogin: () -> Unit
) {
    // 步骤指示器
    if (uiState.step >= 2) {
        // The three titles are a fixed list here, while the step count comes from uiState.maxStep,
        // so the two are set in different places.
        StepIndicator(
            currentStep = uiState.step,
            totalSteps = uiState.maxStep,
            stepTitles = listOf("手机验证", "图形验证", "实名认证")
        )
        Spacer(modifier = Modifier.height(Dimensions.spaceL))
    }

    // 根据步骤显示不同内容
    when (uiState.step) {
        // Steps outside 0..3 render no form, yet the primary button and links below still show.
        0 -> {
            // Step 0 is disabled while loading and also whenever registerToken holds a value. For
            // example, isLoading false with a non-blank token still greys out all three fields.
            BasicInfoFormStep0(
                username = uiState.username,
                usernameError = uiState.usernameError,
                nickname = uiState.nickname,
                nicknameError = uiState.nicknameError,
                password = uiState.password,
                passwordError = uiState.passwordError,
                isLoading = uiState.isLoading || uiState.registerToken.isNotBlank(),
                onUsernameChange = onUsernameChange,
                onNicknameChange = onNicknameChange,
                onPasswordChange = onPasswordChange,
                onSubmit = onSubmitBasicInfo
            )
        }
        1 -> {
            // Steps 1 to 3 also disable their inputs while completionPending is set; step 0 does
            // not use that flag. The send-code action opens the SMS captcha dialog instead of
            // sending an SMS directly.
            RegistrationVerificationForm(
                phone = uiState.phone,
                authCode = uiState.authCode,
                phoneError = uiState.phoneError,
                authCodeError = uiState.authCodeError,
                countdown = uiState.countdown,
                isLoading = uiState.isLoading || uiState.completionPending,
                isSendingSms = uiState.isSendingSms,
                onPhoneChange = onPhoneChange,
                onAuthCodeChange = onAuthCodeChange,
                onSendCode = onShowSmsCaptchaDialog,
                onVerify = onVerifyRegistration
            )
        }
        2 -> {
            // The captcha image string is passed through as it is; CaptchaStepForm decodes it into
            // a bitmap.
            CaptchaStepForm(
                captchaImage = uiState.captchaImage,
                captchaCode = uiState.captchaCode,
                isLoading = uiState.isLoading || uiState.completionPending,
                onCaptchaCodeChange = onCaptchaCodeChange,
                onRefreshCaptcha = onRefreshCaptcha,
                onVerify = onVerifyRegisterCaptcha
            )
        }
        3 -> {
            // The privacy consent here is realNameConsentAccepted, a flag separate from
            // agreementChecked, which only step 0 uses.
            RealNameForm(
                realName = uiState.realName,
                idCard = uiState.idCard,
                isLoading = uiState.isLoading || uiState.completionPending,
                realNameVerified = uiState.realNameVerified,
                privacyPolicyChecked = realNameConsentAccepted,
                onRealNameChange = onRealNameChange,
                onIdCardChange = onIdCardChange,
                onPrivacyPolicyCheckedChange = onRealNameConsentChange,
                onPrivacyPolicyClick = onOpenPrivacyPolicy,
                onVerify = onRegisterRealName
            )
        }
    }

    Spacer(modifier = Modifier.height(Dimensions.spaceXL))

    // The retry label wins over every per-step label, but only for steps 0 to 3. A blank label
    // falls back to "注册". For example, step 2 with requireRealName false gives "", so the button
    // reads "注册".
    val registerActionText = if (uiState.step in 0..3 && shouldRetryRegistrationComplete(uiState)) {
        "重试完成注册"
    } else {
        // Steps outside 0..3 get "" here, which becomes "注册". On a click they only reach
        // onCompleteRegister through the retry path.
        when (uiState.step) {
            0 -> "下一步"
            1 -> "下一步"
            2 -> if (uiState.requireRealName) "下一步" else ""
            // The step 3 label follows the same realNameVerified test as the click handler below:
            // "认证" runs onRegisterRealName and "完成注册" runs onCompleteRegister.
            3 -> if (uiState.realNameVerified) "完成注册" else "认证"
            else -> ""
        }
    }.ifBlank { "注册" }

    // Whether the button is enabled is decided only by canSubmitRegistrationPrimaryAction. The
    // spinner follows isLoading alone, not completionPending.
    PPButton(
        text = registerActionText,
        onClick = {
            if (shouldRetryRegistrationComplete(uiState)) {
                // Retry is checked before the step, and for any step, unlike the label, which only
                // shows retry for steps 0 to 3. For example, on step 3 with realNameVerified
                // false, a pending retry calls onCompleteRegister rather than onRegisterRealName.
                // The return leaves the lambda so that the step action does not run as well.
                onCompleteRegister()
                return@PPButton
            }

            when (uiState.step) {
                // This is the same callback the password field's Done key fires, so the keyboard
                // and the button submit step 0 the same way.
                0 -> onSubmitBasicInfo()
                1 -> onVerifyRegistration()
                // Step 2 always runs the captcha check, whatever requireRealName is, even when the
                // label has fallen back to "注册".
                2 -> onVerifyRegisterCaptcha()
                // Step 3 uses one button for two actions: the real-name check until
                // realNameVerified is true, then completion.
                3 -> {
                    if (uiState.realNameVerified) {
                        onCompleteRegister()
                    } else {
                        onRegisterRealName()
                    }
                }
            }
        },
        type = PPButtonType.Primary,
        enabled = canSubmitRegistrationPrimaryAction(uiState),
        isLoading = uiState.isLoading,
        fullWidth = true
    )

    // Step 0 has no back button. Elsewhere, going back is blocked while a request is loading.
    if (uiState.step > 0) {
        Spacer(modifier = Modifier.height(Dimensions.spaceS))
        // Only isLoading disables the back button; completionPending does not.
        TextButton(
            onClick = onGoBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !uiState.isLoading
        ) {
            Text(stringResource(R.string.go_back))
        }
    }

    // 底部链接
    Spacer(modifier = Modifier.height(Dimensions.spaceM))
    // The login link stays visible on every step but cannot be clicked while loading.
    Row(
        modifier = Modifier.align(Alignment.CenterHorizontally),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.has_account),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.width(Dimensions.spaceXS))
        // This calls onBackToLogin, which the caller may also use for its own back action.
        Text(
            text = "去登录",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(
                enabled = !uiState.isLoading
            ) { onBackToLogin() }
        )
    }

    // The feedback link and the terms checkbox exist only on step 0. Later steps show neither.
    if (uiState.step == 0) {
        Spacer(modifier = Modifier.height(Dimensions.spaceS))
        // The feedback link is locked by the same registerToken rule as the step 0 form.
        val feedbackClickable = !uiState.isLoading && uiState.registerToken.isBlank()
        // The clickable modifier comes after align, so the tap area covers just the text, not the
        // full width.
        Text(
            text = "遇到问题？",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable(enabled = feedbackClickable, onClick = onNavigateToFeedback)
        )
        Spacer(modifier = Modifier.height(Dimensions.spaceL))
        // The agreement checkbox also freezes once registerToken is set, so consent cannot change
        // under an issued token.
        AgreementConsent(
            checked = agreementChecked,
            enabled = !uiState.isLoading && uiState.registerToken.isBlank(),
            onCheckedChange = onAgreementCheckedChange,
            onOpenUserAgreement = onOpenUserAgreement,
            onOpenPrivacyPolicy = onOpenPrivacyPolicy,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

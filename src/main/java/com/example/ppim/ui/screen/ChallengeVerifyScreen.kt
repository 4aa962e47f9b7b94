/*
 * Shows a login identity challenge in Compose, where the user proves identity with an SMS code or
 * a security-question answer and can mark the device as trusted. All input and progress state
 * comes from ChallengeVerifyUiState and every action goes back out through callbacks, so the only
 * local state is which tab is selected. Getting an SMS first opens a captcha dialog, and
 * confirming it calls onSendChallengeSms. While the dialog is open it shows errors itself;
 * otherwise a LaunchedEffect shows each error as a toast and then clears it. Both method panels
 * end with the shared trust-device checkbox and a submit button that is enabled only when the
 * input is filled and no request is loading.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPCaptchaDialog
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ChallengeVerifyUiState
import com.example.ppim.util.normalizedAuthInput

/**
 * Screen entry point. It chooses which verification panel to show from verifyMethods and routes
 * each error either to the captcha dialog or to a toast, depending on whether the dialog is
 * visible.
 */
@Composable
fun ChallengeVerifyScreen(
    challengeId: String,
    verifyMethods: List<String>,
    phoneHint: String?,
    securityQuestions: List<SecurityQuestionBrief>,
    uiState: ChallengeVerifyUiState,
    onSmsCodeChange: (String) -> Unit,
    onAnswerChange: (String) -> Unit,
    onSelectQuestion: (Int) -> Unit,
    onTrustDeviceChange: (Boolean) -> Unit,
    onShowCaptchaDialog: () -> Unit,
    onHideCaptchaDialog: () -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSendChallengeSms: () -> Unit,
    onVerifySms: () -> Unit,
    onVerifyQuestion: () -> Unit,
    onClearError: () -> Unit,
    onBack: () -> Unit
) {
    // Method names are matched exactly, and other entries in verifyMethods are ignored. If the
    // list has neither "sms" nor "security_question", the when block below renders no panel.
    val hasSms = verifyMethods.contains("sms")
    val hasQuestion = verifyMethods.contains("security_question")
    // Starts on the SMS tab (0) when SMS is offered, otherwise on the question tab (1). For
    // example, ["security_question"] starts at 1. The remember has no key, so a later change to
    // verifyMethods does not reset the tab.
    var selectedTab by remember { mutableStateOf(if (hasSms) 0 else 1) }

    // Keyed on both values, so the effect runs again when the dialog closes. An error that arrived
    // while the dialog was open is left for the dialog to show. If the error is still set after
    // the dialog closes, it becomes a toast at that point.
    LaunchedEffect(uiState.error, uiState.showCaptchaDialog) {
        uiState.error?.let {
            if (!uiState.showCaptchaDialog) {
                PPToastManager.showError(it)
                // Clearing the error after the toast means the same message is not shown twice. It
                // also lets an identical error string trigger the effect again later, because the
                // key goes back to null in between.
                onClearError()
            }
        }
    }

    Scaffold(
        topBar = {
            PPTopBar(title = "身份验证", showBack = true, onBack = onBack)
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimensions.pagePaddingHorizontal)
        ) {
            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // 提示信息
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Dimensions.cornerM),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
            ) {
                Text(
                    text = "检测到异常登录，需要验证身份",
                    modifier = Modifier.padding(Dimensions.spaceM),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // 验证方式 Tab
            if (hasSms && hasQuestion) {
                TabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = MaterialTheme.colorScheme.surface
                ) {
                    Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }) {
                        Text("短信验证", modifier = Modifier.padding(vertical = 12.dp))
                    }
                    Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }) {
                        Text("密保验证", modifier = Modifier.padding(vertical = 12.dp))
                    }
                }
                Spacer(modifier = Modifier.height(Dimensions.spaceL))
            }

            when {
                // SMS panel. It also needs hasSms, so a stale index of 0 cannot show SMS when it
                // is not offered.
                selectedTab == 0 && hasSms -> {
                    SmsVerifyContent(
                        phoneHint = phoneHint,
                        smsCode = uiState.smsCode,
                        countdown = uiState.countdown,
                        trustDevice = uiState.trustDevice,
                        isLoading = uiState.isLoading,
                        smsSent = uiState.smsSent,
                        onSmsCodeChange = onSmsCodeChange,
                        onTrustDeviceChange = onTrustDeviceChange,
                        onShowCaptchaDialog = onShowCaptchaDialog,
                        onVerifySms = onVerifySms
                    )
                }
                // Because && binds tighter than ||, this reads (tab 1 and questions offered) or
                // (no SMS and questions offered). For example, ["security_question"] matches
                // through either part. ["sms"] never reaches this branch, because tab 0 is always
                // chosen first.
                selectedTab == 1 && hasQuestion || (!hasSms && hasQuestion) -> {
                    SecurityQuestionVerifyContent(
                        questions = securityQuestions,
                        selectedQuestionIndex = uiState.selectedQuestionIndex,
                        answer = uiState.answer,
                        trustDevice = uiState.trustDevice,
                        isLoading = uiState.isLoading,
                        onSelectQuestion = onSelectQuestion,
                        onAnswerChange = onAnswerChange,
                        onTrustDeviceChange = onTrustDeviceChange,
                        onVerifyQuestion = onVerifyQuestion
                    )
                }
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceXL))
        }

        // Placed outside the scrolling Column so the dialog is not part of the scrolled content.
        // Its spinner follows isSendingSms, not isLoading. Dismissing it clears the error before
        // hiding, so the LaunchedEffect does not turn a dismissed dialog's error into a toast.
        PPCaptchaDialog(
            visible = uiState.showCaptchaDialog,
            captchaImage = uiState.captchaImage,
            captchaCode = uiState.captchaCode,
            onCaptchaCodeChange = onCaptchaCodeChange,
            isLoading = uiState.isSendingSms,
            onRefresh = onRefreshCaptcha,
            onConfirm = onSendChallengeSms,
            onDismiss = {
                onClearError()
                onHideCaptchaDialog()
            },
            error = uiState.error.takeIf { uiState.showCaptchaDialog }
        )
    }
}

/**
 * SMS panel. Requesting a code only opens the captcha dialog; the code field appears only after a
 * send or while a countdown runs.
 */
@Composable
private fun SmsVerifyContent(
    phoneHint: String?,
    smsCode: String,
    countdown: Int,
    trustDevice: Boolean,
    isLoading: Boolean,
    smsSent: Boolean,
    onSmsCodeChange: (String) -> Unit,
    onTrustDeviceChange: (Boolean) -> Unit,
    onShowCaptchaDialog: () -> Unit,
    onVerifySms: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimensions.cornerM),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(Dimensions.spaceM)) {
            if (!phoneHint.isNullOrBlank()) {
                Text(
                    text = "验证码将发送至手机号 $phoneHint",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(Dimensions.spaceM))
            }

            // The request button is removed once smsSent is true. After that, the countdown is
            // shown only in the sent message below. While it is visible, the label shows the
            // countdown but the button stays disabled until it reaches 0. For example, countdown
            // 45 shows "45s 后重新获取" and cannot be pressed.
            if (!smsSent) {
                PPButton(
                    text = if (countdown > 0) "${countdown}s 后重新获取" else "获取验证码",
                    onClick = onShowCaptchaDialog,
                    type = PPButtonType.Secondary,
                    enabled = countdown == 0 && !isLoading,
                    fullWidth = true
                )
            }

            // The field is also shown when countdown > 0 but smsSent is false. In that case the
            // sent message is left out.
            if (smsSent || countdown > 0) {
                if (smsSent) {
                    Spacer(modifier = Modifier.height(Dimensions.spaceS))
                    // The remaining seconds are appended only while countdown > 0. At 0 the
                    // message is just the base text.
                    Text(
                        text = "验证码已发送${if (countdown > 0) "，${countdown}秒后可重新获取" else ""}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(modifier = Modifier.height(Dimensions.spaceM))
                // Each edit is passed through normalizedAuthInput and then cut to its first six
                // characters before it reaches the callback. This means the stored smsCode never
                // exceeds six characters.
                OutlinedTextField(
                    value = smsCode,
                    onValueChange = { onSmsCodeChange(normalizedAuthInput(it).take(6)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    label = { Text("验证码") },
                    placeholder = { Text("请输入6位验证码") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(Dimensions.spaceM))
    TrustDeviceCheckbox(trustDevice = trustDevice, onTrustDeviceChange = onTrustDeviceChange)

    Spacer(modifier = Modifier.height(Dimensions.spaceL))
    // Enabled once the code has at least four characters and no request is running. The same
    // isLoading flag also shows the button's progress indicator.
    PPButton(
        text = "完成验证",
        onClick = onVerifySms,
        type = PPButtonType.Primary,
        enabled = smsCode.length >= 4 && !isLoading,
        isLoading = isLoading,
        fullWidth = true
    )
}

/**
 * Question panel. One radio button per question, and an answer field that appears only after a
 * question is chosen.
 */
@Composable
private fun SecurityQuestionVerifyContent(
    questions: List<SecurityQuestionBrief>,
    selectedQuestionIndex: Int?,
    answer: String,
    trustDevice: Boolean,
    isLoading: Boolean,
    onSelectQuestion: (Int) -> Unit,
    onAnswerChange: (String) -> Unit,
    onTrustDeviceChange: (Boolean) -> Unit,
    onVerifyQuestion: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Dimensions.cornerM),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(Dimensions.spaceM)) {
            Text(
                text = "请选择一个问题并回答",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(Dimensions.spaceM))

            // Questions are identified by their position in the list. onSelectQuestion receives
            // that index, so the view model must index the same list in the same order.
            questions.forEachIndexed { index, question ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null selectedQuestionIndex leaves every radio button unselected.
                    RadioButton(
                        selected = selectedQuestionIndex == index,
                        onClick = { onSelectQuestion(index) }
                    )
                    Spacer(modifier = Modifier.width(Dimensions.spaceS))
                    Column {
                        Text(
                            text = question.question,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The hint line is skipped when the hint is null or blank.
                        if (!question.hint.isNullOrBlank()) {
                            Text(
                                text = "提示: ${question.hint}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // The answer field stays hidden until a question is selected, which matches the submit
            // rule below.
            if (selectedQuestionIndex != null) {
                Spacer(modifier = Modifier.height(Dimensions.spaceM))
                // The answer is passed on unchanged, unlike the SMS code, which is normalized and
                // capped at six characters.
                PPTextField(
                    value = answer,
                    onValueChange = onAnswerChange,
                    label = "答案",
                    placeholder = "请输入答案",
                    enabled = !isLoading,
                    imeAction = ImeAction.Done
                )
            }
        }
    }

    Spacer(modifier = Modifier.height(Dimensions.spaceM))
    TrustDeviceCheckbox(trustDevice = trustDevice, onTrustDeviceChange = onTrustDeviceChange)

    Spacer(modifier = Modifier.height(Dimensions.spaceL))
    // Needs a selected question, an answer that is not only whitespace, and no request in
    // progress.
    PPButton(
        text = "完成验证",
        onClick = onVerifyQuestion,
        type = PPButtonType.Primary,
        enabled = selectedQuestionIndex != null && answer.isNotBlank() && !isLoading,
        isLoading = isLoading,
        fullWidth = true
    )
}

/**
 * Stateless checkbox used by both panels. Its value comes from the single uiState.trustDevice, so
 * a choice made on one tab carries over to the other.
 */
@Composable
private fun TrustDeviceCheckbox(
    trustDevice: Boolean,
    onTrustDeviceChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = trustDevice,
            onCheckedChange = onTrustDeviceChange
        )
        Spacer(modifier = Modifier.width(4.dp))
        // Only the Checkbox handles clicks. Tapping this label does not toggle the trust setting.
        Text(
            text = "信任此设备（下次登录免验证）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

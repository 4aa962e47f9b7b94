/*
 * Draws a two-step password reset screen entirely from one ForgotPasswordUiState and reports every
 * user action through callbacks, keeping no state of its own. In step 1 the main button opens a
 * captcha dialog; confirming that dialog calls onSendSms, and the step 2 form together with the
 * same button then submits the new password through onResetPassword. The step indicator, the form
 * and the button label all switch on uiState.step, while the dialog is driven only by
 * showCaptchaDialog. StepBadge draws each numbered marker in the indicator.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ppim.R
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPCaptchaDialog
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PrimaryLight
import com.example.ppim.ui.viewmodel.ForgotPasswordUiState

/**
 * Moving between steps, loading and errors all come from whatever updates uiState; here every
 * field is only read, and each callback is forwarded unchanged to the child composables.
 */
@Composable
private fun ForgotPasswordScreenContent(
    uiState: ForgotPasswordUiState,
    onPhoneChange: (String) -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSendSms: () -> Unit,
    onResetPassword: () -> Unit,
    onShowCaptchaDialog: () -> Unit,
    onHideCaptchaDialog: () -> Unit,
    onNavigateToForgotByQuestion: () -> Unit,
    paddingValues: PaddingValues
) {
    // The gradient sits on the outer Box, so it fills the whole screen behind both the scrolling
    // column and the dialog, and the scaffold padding does not shrink it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        PrimaryLight.copy(alpha = 0.3f),
                        Color.White
                    )
                )
            )
    ) {
        // paddingValues is applied before verticalScroll, so the insets stay fixed outside the
        // scrolling area. The horizontal page padding comes after it, so it is applied to the
        // content that scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimensions.pagePaddingHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(20.dp))

            // Logo and Title
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                )
                Text(
                    text = "重置密码",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                // 步骤指示：两步 - 验证手机 → 设置新密码
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Step 1 is active while step == 1 and marked done once step > 1. For example,
                    // step = 2 gives isActive = false and isDone = true.
                    StepBadge(1, "验证手机", uiState.step == 1, uiState.step > 1)
                    // The connector bar turns primary under the same step > 1 test that marks the
                    // first badge done, so the two stay in sync.
                    Box(
                        modifier = Modifier
                            .width(20.dp)
                            .height(2.dp)
                            .background(
                                if (uiState.step > 1) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                    )
                    // isDone is always false here, so the second badge is only ever active or
                    // inactive.
                    StepBadge(2, "设置新密码", uiState.step == 2, false)
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // 第一步：输入手机号（点获取验证码时弹出安全验证弹窗）
            when (uiState.step) {
                // This when has no else branch, so a step value other than 1 or 2 renders no form
                // at all.
                1 -> Step1Form(
                    phone = uiState.phone,
                    isLoading = uiState.isLoading,
                    onPhoneChange = onPhoneChange
                )

                2 -> Step2Form(
                    code = uiState.smsCode,
                    newPassword = uiState.newPassword,
                    smsCountdown = uiState.countdown,
                    isLoading = uiState.isLoading,
                    onCodeChange = onSmsCodeChange,
                    onNewPasswordChange = onNewPasswordChange,
                    onResetPassword = onResetPassword
                )
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Action Button（点获取验证码时只弹出安全验证，不真正请求）
            val buttonText = when (uiState.step) {
                // The fallback label only appears for steps outside 1 and 2, and its click does
                // nothing.
                1 -> "获取验证码"
                2 -> "重置密码"
                else -> "提交"
            }
            // The lambda reads uiState.step from the current composition, so a state change
            // recomposes the screen and builds a fresh lambda that matches the new step.
            val onButtonClick = {
                when (uiState.step) {
                    1 -> onShowCaptchaDialog()
                    2 -> onResetPassword()
                    else -> {}
                }
            }
            // The same check applies in both steps. In step 2 the button therefore still depends
            // on the phone entered in step 1: a 10-character phone disables it, and exactly 11
            // characters enables it unless loading. Only the length is counted, not what the
            // characters are.
            val buttonEnabled = !uiState.isLoading && uiState.phone.length == 11

            // isLoading both disables the button and is passed as its loading flag.
            PPButton(
                text = buttonText,
                onClick = onButtonClick,
                type = PPButtonType.Primary,
                enabled = buttonEnabled,
                isLoading = uiState.isLoading,
                fullWidth = true
            )

            // The text link below is disabled whenever isLoading is true, in either step.
            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // 提示文本
            TextButton(
                onClick = onNavigateToForgotByQuestion,
                enabled = !uiState.isLoading
            ) {
                Text(
                    text = "忘记注册手机号？请使用「忘记密码」进行密保验证",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // Outside this Column, inside the same Box, the captcha dialog uses isSendingSms
            // rather than isLoading for its busy state. It receives uiState.error only while
            // showCaptchaDialog is true, so an error raised while the dialog is hidden reaches it
            // as null.
            Spacer(modifier = Modifier.height(32.dp))

        }

        // 安全验证对话框：无论在第几步，只要 showCaptchaDialog 为 true 就显示
        PPCaptchaDialog(
            visible = uiState.showCaptchaDialog,
            captchaImage = uiState.captchaImage,
            captchaCode = uiState.captchaCode,
            onCaptchaCodeChange = onCaptchaCodeChange,
            isLoading = uiState.isSendingSms,
            onRefresh = onRefreshCaptcha,
            onConfirm = onSendSms,
            onDismiss = onHideCaptchaDialog,
            error = if (uiState.showCaptchaDialog) uiState.error else null
        )
    }
}

/**
 * The badge shows the step number in a small rounded square followed by its label. isDone and
 * isActive are treated alike for colour, so callers only need to separate "reached" from "not
 * reached".
 */
@Composable
private fun StepBadge(step: Int, label: String, isActive: Boolean, isDone: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    when {
                        // Both reached states use the primary fill; only the else branch uses the
                        // muted surfaceVariant fill.
                        isDone -> MaterialTheme.colorScheme.primary
                        isActive -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                ),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            // White digits are used only on the primary fill, matching the same isActive || isDone
            // condition used for the background.
            Text(
                text = "$step",
                style = MaterialTheme.typography.labelSmall,
                color = if (isActive || isDone) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
        }
        // The label uses the primary colour under that same condition, so square and label always
        // change colour together.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = if (isActive || isDone) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

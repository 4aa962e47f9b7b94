/*
 * Runs a two-step password reset: the user enters a phone number, then an SMS code and a new
 * password, and an image-captcha dialog must be passed before the SMS is sent.
 * ForgotPasswordScreen collects the view model's forgotPasswordUiState, turns errors and
 * completion into toasts through side effects, and maps each user action to a view-model call.
 * ForgotPasswordScreenContent holds no state of its own and only renders the state it is given.
 * The state's step value picks the form to show and what the main button does, and
 * showCaptchaDialog lays the dialog over the content. The two previews render that content with a
 * default state and with a step-2 state.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.PPCaptchaDialog
import com.example.ppim.ui.components.PPPhoneInput
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.AuthViewModel

/**
 * 忘记密码屏幕。
 * 两步流程：输入手机号 → 输入验证码和新密码。
 * 图形验证码作为模态弹窗叠加显示。
 */
@Composable
fun ForgotPasswordScreen(
    viewModel: AuthViewModel,
    onResetSuccess: () -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit = {},
) {
    // collectAsState recomposes on every emission, so the effects below that are keyed on fields
    // of this snapshot restart whenever those fields change.
    val uiState by viewModel.forgotPasswordUiState.collectAsState()

    // 以 Toast 展示错误信息并清理
    LaunchedEffect(uiState.error, uiState.showCaptchaDialog) {
        // 验证码弹窗打开时，错误由弹窗展示，不弹 Toast。
        if (uiState.error != null && !uiState.showCaptchaDialog) {
            // A delegated property cannot be smart-cast, so the non-null check above is followed
            // by !! here. The error is cleared right after it is shown so it is not toasted again
            // when an effect key changes later.
            PPToastManager.showError(uiState.error!!)
            viewModel.clearForgotPasswordError()
        }
    }

    // 重置成功后提示并重置UI状态。
    LaunchedEffect(uiState.isCompleted) {
        // This effect also runs on first composition with isCompleted false, and the guard makes
        // that run a no-op. When the flag turns true, the order is toast, then the view-model
        // reset, then the navigation callback.
        if (uiState.isCompleted) {
            PPToastManager.showSuccess("密码重置成功，请重新登录")
            viewModel.resetForgotPasswordState()
            onResetSuccess()
        }
    }

    // Dismissing the captcha clears the error before hiding the dialog. Otherwise, when
    // showCaptchaDialog turns false, the toast effect above would restart and toast an error the
    // dialog had already shown.
    ForgotPasswordScreenContent(
        uiState = uiState,
        onPhoneChange = { viewModel.updateForgotPasswordField(phone = it) },
        onShowCaptcha = { viewModel.showForgotPasswordCaptchaDialog() },
        onDismissCaptcha = {
            viewModel.clearForgotPasswordError()
            viewModel.hideForgotPasswordCaptchaDialog()
        },
        onCaptchaCodeChange = viewModel::updateForgotPasswordCaptchaCode,
        onRefreshCaptcha = viewModel::refreshForgotPasswordCaptchaImage,
        onSendSms = viewModel::sendForgotPasswordSms,
        onCodeChange = { viewModel.updateForgotPasswordField(smsCode = it) },
        onNewPasswordChange = { viewModel.updateForgotPasswordField(newPassword = it) },
        // onResetSuccess runs once, from the isCompleted effect above.
        onResetPassword = { viewModel.resetPassword {} },
        onBack = onBack,
        onDone = onDone,
    )
}

/**
 * 忘记密码屏幕的无状态内容。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ForgotPasswordScreenContent(
    uiState: com.example.ppim.ui.viewmodel.ForgotPasswordUiState,
    onPhoneChange: (String) -> Unit,
    onShowCaptcha: () -> Unit,
    onDismissCaptcha: () -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSendSms: () -> Unit,
    onCodeChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onResetPassword: () -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit = {},
) {
    // Both the scaffold and the top bar use a transparent container, so whatever is drawn behind
    // this screen shows through.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("重置密码") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = androidx.compose.ui.graphics.Color.Transparent)
            )
        },
        containerColor = androidx.compose.ui.graphics.Color.Transparent
    ) { innerPadding ->
        val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
        // imeBottom is the keyboard inset in pixels, and any positive value counts as visible.
        // Reading the inset here makes this scope recompose as the keyboard animates.
        val isImeVisible = imeBottom > 0
        val scrollState = rememberScrollState()

        // The effect is keyed on the boolean and not on the pixel inset, so it runs once each time
        // the keyboard opens rather than on every animation frame. It scrolls to the maxValue it
        // reads at that moment, which brings the lower fields and the button into view.
        LaunchedEffect(isImeVisible) {
            if (isImeVisible) {
                scrollState.animateScrollTo(scrollState.maxValue)
            }
        }

        // Keyboard padding is applied only while the keyboard is up, shrinking the column by the
        // IME inset. The content scrolls in both states.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .then(if (isImeVisible) Modifier.imePadding() else Modifier)
                .padding(horizontal = Dimensions.spaceL)
                .then(
                    Modifier.verticalScroll(scrollState)
                )
            .padding(top = Dimensions.spaceS, bottom = Dimensions.spaceL),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 步骤指示器
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Badge 1 is active on step 1 and shows as completed on any later step; for
                // example, step 2 gives isActive false and isCompleted true.
                StepBadge(number = 1, label = "验证手机号", isActive = uiState.step == 1, isCompleted = uiState.step > 1)
                // The 1f weight gives this box all row width the two badges leave free, so it
                // draws a 1dp connector line of that width between them.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(MaterialTheme.colorScheme.outlineVariant)
                )
                // Badge 2 counts as completed only from uiState.isCompleted, not from the step
                // number, so it shows a check mark only after a successful reset.
                StepBadge(number = 2, label = "设置新密码", isActive = uiState.step == 2, isCompleted = uiState.isCompleted)
            }

            Spacer(modifier = Modifier.height(Dimensions.spaceM))

            // 步骤内容
            AnimatedContent(
                targetState = uiState.step,
                transitionSpec = {
                    fadeIn(tween(300)) togetherWith fadeOut(tween(300))
                },
                label = "ResetStep",
                modifier = Modifier.weight(1f)
            ) { step ->
                when (step) {
                    // The when has no else branch, so any step value other than 1 or 2 leaves the
                    // animated area empty.
                    1 -> Step1Form(
                        phone = uiState.phone,
                        isLoading = uiState.isLoading,
                        onPhoneChange = onPhoneChange
                    )

                    // The countdown from the state is passed through only to drive the resend hint
                    // inside the step-2 form.
                    2 -> Step2Form(
                        code = uiState.smsCode,
                        newPassword = uiState.newPassword,
                        smsCountdown = uiState.countdown,
                        isLoading = uiState.isLoading,
                        onCodeChange = onCodeChange,
                        onNewPasswordChange = onNewPasswordChange,
                        onResetPassword = onResetPassword
                    )
                }
            }

            // 第一步打开图形验证码弹窗，第二步提交新密码
            Button(
                onClick = if (uiState.step == 1) onShowCaptcha else onResetPassword,
                enabled = !uiState.isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The label uses the same step check as onClick above, so the button text and its
                // action always change together.
                Text(if (uiState.step == 1) "获取验证码" else "重置密码")
            }
            // Like the main button, this is disabled while loading. It calls onDone, which
            // ForgotPasswordScreen defaults to a no-op when the caller supplies none.
            TextButton(onClick = onDone, enabled = !uiState.isLoading) {
                Text(
                    text = "忘记注册手机号？请使用「忘记密码」进行密保验证",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // The bottom spacer is dropped while the keyboard is up, which gives back some of the
            // height that imePadding takes from the column.
            if (!isImeVisible) {
                Spacer(modifier = Modifier.height(Dimensions.spaceM))
            }
        }

        // 图形验证码弹窗
        if (uiState.showCaptchaDialog) {
            // The dialog gets uiState.error and shows it inside itself; that is why the toast
            // effect skips errors while the dialog is open. Confirming in the dialog sends the
            // SMS, and the refresh action requests a new captcha image.
            PPCaptchaDialog(
                captchaImage = uiState.captchaImage,
                captchaCode = uiState.captchaCode,
                isLoading = uiState.isLoading,
                error = uiState.error,
                onCaptchaCodeChange = onCaptchaCodeChange,
                onConfirm = onSendSms,
                onDismiss = onDismissCaptcha,
                onRefresh = onRefreshCaptcha,
            )
        }
    }
}

/**
 * 步骤指示器小组件。
 */
@Composable
private fun StepBadge(number: Int, label: String, isActive: Boolean, isCompleted: Boolean) {
    // The badge is a 24dp filled shape holding either the step number or a check mark, followed by
    // the step label.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Surface(
            modifier = Modifier.size(24.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = when {
                // A completed step and an active step share the primary fill, and they differ only
                // in the glyph drawn inside. Any other step gets surfaceVariant.
                isCompleted -> MaterialTheme.colorScheme.primary
                isActive -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.surfaceVariant
            }
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Completed takes precedence over active, so a badge that is both shows the check
                // mark instead of its number.
                if (isCompleted) {
                    Text(
                        text = "✓",
                        style = MaterialTheme.typography.labelSmall,
                        color = androidx.compose.ui.graphics.Color.White
                    )
                } else {
                    // The number is white on the primary fill when active; otherwise it uses
                    // onSurfaceVariant, which pairs with the surfaceVariant fill.
                    Text(
                        text = number.toString(),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isActive) androidx.compose.ui.graphics.Color.White
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
        // Only the active step's label is highlighted, so a completed step's label returns to the
        // normal color and weight.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = if (isActive) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isActive) FontWeight.Medium else FontWeight.Normal
        )
    }
}

/**
 * 第一步表单 — 手机号输入。
 */
@Composable
fun Step1Form(
    phone: String,
    isLoading: Boolean,
    onPhoneChange: (String) -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
    ) {
        Text(
            text = "请输入您的注册手机号，我们将发送验证码帮助您重置密码",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The input is disabled while a request is loading, so the number cannot change while a
        // call is in flight. The Done action is set here, but no handler is passed.
        PPPhoneInput(
            value = phone,
            onValueChange = onPhoneChange,
            enabled = !isLoading,
            imeAction = ImeAction.Done
        )

    }
}

/**
 * 第二步表单 — 验证码和新密码。
 */
@Composable
fun Step2Form(
    code: String,
    newPassword: String,
    smsCountdown: Int,
    isLoading: Boolean,
    onCodeChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onResetPassword: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
    ) {
        Text(
            text = "验证码已发送到您的手机，请输入验证码和新密码",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The resend hint appears only while the countdown is positive; at zero or below it is
        // hidden entirely.
        if (smsCountdown > 0) {
            Text(
                text = "验证码已发送，${smsCountdown}秒后可重新获取",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
        }

        // Input longer than 6 characters is dropped whole rather than cut to length, so pasting
        // "1234567" leaves the field as it was. The Number keyboard type only suggests a keypad
        // and does not filter out non-digits.
        OutlinedTextField(
            value = code,
            onValueChange = { input -> if (input.length <= 6) onCodeChange(input) },
            label = { Text("验证码") },
            placeholder = { Text("请输入验证码") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            ),
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        )

        // The Done key calls onResetPassword, the same callback the step-2 main button uses, so
        // both ways of submitting take one path.
        PPTextField(
            value = newPassword,
            onValueChange = onNewPasswordChange,
            label = "新密码",
            placeholder = "请输入新密码（至少6位）",
            isPassword = true,
            enabled = !isLoading,
            imeAction = ImeAction.Done,
            onImeAction = onResetPassword
        )

    }
}

/**
 * This preview renders the stateless content with a default ForgotPasswordUiState and no-op
 * callbacks, and it leaves onDone at its default.
 */
@Preview(showBackground = true, name = "忘记密码 - 第一步")
@Composable
private fun ForgotPasswordStep1Preview() {
    // The theme wrapper makes the MaterialTheme colors, shapes and typography read inside the
    // content resolve to the app theme.
    PPIMTheme {
        ForgotPasswordScreenContent(
            uiState = com.example.ppim.ui.viewmodel.ForgotPasswordUiState(),
            onPhoneChange = {},
            onShowCaptcha = {},
            onDismissCaptcha = {},
            onCaptchaCodeChange = {},
            onRefreshCaptcha = {},
            onSendSms = {},
            onCodeChange = {},
            onNewPasswordChange = {},
            onResetPassword = {},
            onBack = {},
        )
    }
}

/**
 * Only step is overridden, so every other field keeps its ForgotPasswordUiState default while the
 * step-2 form and its button label are shown.
 */
@Preview(showBackground = true, name = "忘记密码 - 第二步")
@Composable
private fun ForgotPasswordStep2Preview() {
    PPIMTheme {
        ForgotPasswordScreenContent(
            uiState = com.example.ppim.ui.viewmodel.ForgotPasswordUiState(step = 2),
            onPhoneChange = {},
            onShowCaptcha = {},
            onDismissCaptcha = {},
            onCaptchaCodeChange = {},
            onRefreshCaptcha = {},
            onSendSms = {},
            onCodeChange = {},
            onNewPasswordChange = {},
            onResetPassword = {},
            onBack = {},
        )
    }
}

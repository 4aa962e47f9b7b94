/*
 * Renders the login screen, which offers a password mode and an SMS-code mode, and connects an
 * AuthViewModel's state flow to a stateless content composable. LoginScreen collects loginUiState,
 * shows errors as a toast while the SMS captcha dialog is closed, and sends the login actions, the
 * SMS captcha dialog and forgot-password navigation through runWithConsent. runWithConsent
 * requires the agreement checkbox and two non-blank agreement URLs, then calls
 * confirmPrivacyConsent, and only then runs the action. LoginScreenContent reads only LoginUiState
 * and callbacks, so the previews at the end can render it without a view model. The password-mode
 * captcha arrives as a Base64 string and is decoded to a bitmap on the IO dispatcher.
 */
package com.example.ppim.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ppim.R
import com.example.ppim.ui.components.AgreementConsent
import com.example.ppim.ui.components.AuthScreenLayout
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPCaptchaDialog
import com.example.ppim.ui.components.PPPhoneInput
import com.example.ppim.ui.components.PPSmsCodeInput
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.AuthViewModel
import com.example.ppim.ui.viewmodel.LoginMode
import com.example.ppim.ui.viewmodel.LoginUiState
import com.example.ppim.util.InAppBrowser
import com.example.ppim.util.normalizedAuthInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateful entry point that owns the agreement checkbox and alert state and turns view-model
 * methods into the callbacks LoginScreenContent expects; onLoginSuccess is handed to the view
 * model's login calls, which decide when it runs.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    showBackButton: Boolean = false,
    onBack: () -> Unit = {},
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onNavigateToFeedback: () -> Unit
) {
    // collectAsState recomposes this function on every new value of loginUiState, so every field
    // read below stays current.
    val uiState by viewModel.loginUiState.collectAsState()
    val context = LocalContext.current
    // rememberSaveable keeps the checkbox through configuration changes, while the alert text
    // below uses plain remember, so an open alert is dropped if the activity is recreated.
    var agreementChecked by rememberSaveable { mutableStateOf(false) }
    val agreementAlert = remember { mutableStateOf<String?>(null) }
    
    // Keyed on both the error and the dialog flag, so the effect also reruns when the dialog
    // closes. If an error is still set at that point, it is then shown as a toast instead of being
    // lost.
    LaunchedEffect(uiState.error, uiState.showCaptchaDialog) {
        val error = uiState.error
        if (error != null && !uiState.showCaptchaDialog) {
            PPToastManager.showError(error)
            // Resetting the error to null after the toast lets a later identical message change
            // the key again; without it the same text arriving twice would not retrigger the
            // effect.
            viewModel.clearLoginError()
        }
    }
    
    LoginScreenContent(
        uiState = uiState,
        showBackButton = showBackButton,
        onBack = onBack,
        onModeChange = { viewModel.switchLoginMode(it) },
        onUsernameChange = { viewModel.updateLoginField(username = it) },
        onPasswordChange = { viewModel.updateLoginField(password = it) },
        onCaptchaCodeChange = { viewModel.updateLoginField(captchaCode = it) },
        onPhoneChange = { viewModel.updateLoginField(phone = it) },
        onSmsCodeChange = { viewModel.updateLoginField(smsCode = it) },
        onRefreshCaptcha = { viewModel.loadLoginCaptcha() },
        onShowSmsCaptchaDialog = {
            runWithConsent(
                model = viewModel,
                agreementChecked = agreementChecked,
                agreementAlert = agreementAlert
            ) {
                viewModel.showLoginCaptchaDialog()
            }
        },
        onCaptchaDismiss = {
            viewModel.clearLoginError()
            viewModel.hideLoginCaptchaDialog()
        },
        onSmsCaptchaCodeChange = { viewModel.updateSmsCaptchaCode(it) },
        onRefreshSmsCaptcha = { viewModel.refreshLoginSmsCaptchaImage() },
        onSendSms = { viewModel.sendLoginSms() },
        onLoginWithPassword = {
            runWithConsent(
                model = viewModel,
                agreementChecked = agreementChecked,
                agreementAlert = agreementAlert
            ) {
                viewModel.loginWithPassword(onLoginSuccess)
            }
        },
        onLoginWithSms = {
            runWithConsent(
                model = viewModel,
                agreementChecked = agreementChecked,
                agreementAlert = agreementAlert
            ) {
                viewModel.loginWithSms(onLoginSuccess)
            }
        },
        onNavigateToRegister = onNavigateToRegister,
        onNavigateToForgotPassword = {
            runWithConsent(
                model = viewModel,
                agreementChecked = agreementChecked,
                agreementAlert = agreementAlert,
                onConsented = onNavigateToForgotPassword
            )
        },
        onNavigateToFeedback = onNavigateToFeedback,
        agreementChecked = agreementChecked,
        onAgreementCheckedChange = { agreementChecked = it },
        onOpenUserAgreement = {
            InAppBrowser.open(
                context,
                viewModel.agreementUrls().first,
                "用户协议暂未配置",
                "用户协议链接格式无效"
            )
        },
        onOpenPrivacyPolicy = {
            InAppBrowser.open(
                context,
                viewModel.agreementUrls().second,
                "隐私政策暂未配置",
                "隐私政策链接格式无效"
            )
        }
    )

    // The dialog exists only while agreementAlert holds text; both the dismiss request and the
    // button set it back to null, which removes the dialog on the next recomposition.
    agreementAlert.value?.let { message ->
        AlertDialog(
            onDismissRequest = { agreementAlert.value = null },
            confirmButton = {
                TextButton(onClick = { agreementAlert.value = null }) {
                    Text("我知道了")
                }
            },
            title = { Text("提示") },
            text = { Text(message) }
        )
    }
}

// Runs the action only when the agreement is checked and both agreement URLs are configured.
private fun runWithConsent(
    model: AuthViewModel,
    agreementChecked: Boolean,
    agreementAlert: MutableState<String?>,
    onConsented: () -> Unit
) {
    // The checkbox is tested first, so with the box unchecked the user sees the consent message
    // even when the URLs are also missing.
    if (!agreementChecked) {
        agreementAlert.value = "请先阅读并同意《用户协议》和《隐私政策》"
        return
    }
    // isBlank treats empty and whitespace-only URLs alike, so either kind on either side blocks
    // the action.
    val (userUrl, privacyUrl) = model.agreementUrls()
    if (userUrl.isBlank() || privacyUrl.isBlank()) {
        agreementAlert.value = "协议信息未配置"
        return
    }
    // confirmPrivacyConsent runs on every pass that gets this far, right before the action, not
    // once per screen; a user who logs in twice in one session calls it twice.
    model.confirmPrivacyConsent()
    onConsented()
}

/**
 * Stateless layout driven entirely by uiState. The optional callbacks default to no-ops, which is
 * why the previews can leave out the agreement callbacks and the back action.
 */
@Composable
internal fun LoginScreenContent(
    uiState: LoginUiState,
    showBackButton: Boolean = false,
    onBack: () -> Unit = {},
    onModeChange: (LoginMode) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onShowSmsCaptchaDialog: () -> Unit,
    onCaptchaDismiss: () -> Unit,
    onSmsCaptchaCodeChange: (String) -> Unit,
    onRefreshSmsCaptcha: () -> Unit,
    onSendSms: () -> Unit,
    onLoginWithPassword: () -> Unit,
    onLoginWithSms: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onNavigateToFeedback: () -> Unit = {},
    agreementChecked: Boolean = false,
    onAgreementCheckedChange: (Boolean) -> Unit = {},
    onOpenUserAgreement: () -> Unit = {},
    onOpenPrivacyPolicy: () -> Unit = {}
) {
    // The Box lets PPCaptchaDialog be composed over the whole auth layout instead of inside its
    // column.
    Box(modifier = Modifier.fillMaxSize()) {
        AuthScreenLayout(
            title = "欢迎回来",
            subtitle = "请输入账号信息登录",
            topBar = if (showBackButton) {
                {
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.heightIn(min = Dimensions.minTouchTarget),
                        contentPadding = PaddingValues(horizontal = Dimensions.spaceS)
                    ) {
                        Text("返回")
                    }
                }
            } else {
                null
            }
        ) {
            // The mode selector is disabled while a request is loading, so the form cannot be
            // swapped out under a login that is in progress.
            LoginModeSelector(
                mode = uiState.mode,
                onModeChange = onModeChange,
                enabled = !uiState.isLoading
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Exhaustive over both LoginMode entries; each form gets only the fields of its own
            // mode, and the fields of the other mode stay in uiState untouched.
            when (uiState.mode) {
                LoginMode.PASSWORD -> PasswordLoginForm(
                    username = uiState.username,
                    password = uiState.password,
                    needCaptcha = uiState.needCaptcha,
                    captchaImage = uiState.captchaImage,
                    captchaCode = uiState.captchaCode,
                    loading = uiState.isLoading,
                    onUsernameChange = onUsernameChange,
                    onPasswordChange = onPasswordChange,
                    onCaptchaCodeChange = onCaptchaCodeChange,
                    onRefreshCaptcha = onRefreshCaptcha,
                    onLogin = onLoginWithPassword
                )
                LoginMode.SMS -> SmsLoginForm(
                    phone = uiState.phone,
                    smsCode = uiState.smsCode,
                    countdown = uiState.countdown,
                    loading = uiState.isLoading,
                    sendingSms = uiState.isSendingSms,
                    onPhoneChange = onPhoneChange,
                    onSmsCodeChange = onSmsCodeChange,
                    onShowSmsCaptchaDialog = onShowSmsCaptchaDialog,
                    onLogin = onLoginWithSms
                )
            }

            // The forgot-password link appears only in password mode. The SMS branch uses one 32dp
            // spacer instead of the 12dp and 24dp spacers around the link.
            if (uiState.mode == LoginMode.PASSWORD) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "忘记密码？",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.clickable(enabled = !uiState.isLoading, onClick = onNavigateToForgotPassword)
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
            } else {
                Spacer(modifier = Modifier.height(32.dp))
            }

            // The primary button picks the login callback from the mode at click time and uses the
            // same consent-gated callbacks as the keyboard actions in the forms.
            val primaryActionText = stringResource(id = R.string.login)
            val primaryAction: () -> Unit = {
                when (uiState.mode) {
                    LoginMode.PASSWORD -> onLoginWithPassword()
                    LoginMode.SMS -> onLoginWithSms()
                }
            }
            // While loading, the button is both disabled and in its loading state, so a second tap
            // cannot start a second login.
            PPButton(
                text = primaryActionText,
                onClick = primaryAction,
                type = PPButtonType.Primary,
                enabled = !uiState.isLoading,
                isLoading = uiState.isLoading,
                fullWidth = true
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = stringResource(id = R.string.no_account),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.width(Dimensions.spaceXS))
                Text(
                    text = "立即注册",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(
                        enabled = !uiState.isLoading,
                        onClick = onNavigateToRegister
                    )
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "遇到问题？",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable(enabled = !uiState.isLoading, onClick = onNavigateToFeedback)
            )

            Spacer(modifier = Modifier.height(24.dp))
            // The checkbox state comes from LoginScreen; disabling it while loading keeps consent
            // fixed during a request.
            AgreementConsent(
                checked = agreementChecked,
                enabled = !uiState.isLoading,
                onCheckedChange = onAgreementCheckedChange,
                onOpenUserAgreement = onOpenUserAgreement,
                onOpenPrivacyPolicy = onOpenPrivacyPolicy,
                modifier = Modifier.fillMaxWidth()
            )
        }
        
        // The dialog is always composed and shown through visible. The error is forwarded only
        // while the dialog is visible, which matches the toast rule in LoginScreen, so each error
        // appears either in the dialog or as a toast, never in both.
        PPCaptchaDialog(
            visible = uiState.showCaptchaDialog,
            captchaImage = uiState.smsCaptchaImage,
            captchaCode = uiState.smsCaptchaCode,
            onCaptchaCodeChange = onSmsCaptchaCodeChange,
            isLoading = uiState.isSendingSms,
            onRefresh = onRefreshSmsCaptcha,
            onConfirm = onSendSms,
            onDismiss = onCaptchaDismiss,
            error = if (uiState.showCaptchaDialog) uiState.error else null
        )
    }
}

/**
 * Segmented control that builds one equal-width segment per LoginMode entry. A new enum constant
 * would get a segment automatically, but the when expression for the label would then fail to
 * compile until it is handled.
 */
@Composable
private fun LoginModeSelector(
    mode: LoginMode,
    onModeChange: (LoginMode) -> Unit,
    enabled: Boolean
) {
    val shape = RoundedCornerShape(12.dp)
    
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        LoginMode.entries.forEach { loginMode ->
            val isSelected = loginMode == mode
            // The selected segment is not clickable, so tapping the current mode never calls
            // onModeChange; all segments are inert while loading.
            val buttonEnabled = enabled && !isSelected
            
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .padding(4.dp)
                    .clickable(enabled = buttonEnabled) {
                        onModeChange(loginMode)
                    },
                shape = RoundedCornerShape(10.dp),
                color = if (isSelected) {
                    MaterialTheme.colorScheme.surface
                } else {
                    Color.Transparent
                },
                shadowElevation = if (isSelected) 2.dp else 0.dp
            ) {
                Text(
                    text = when (loginMode) {
                        LoginMode.PASSWORD -> "密码登录"
                        LoginMode.SMS -> "手机号登录"
                    },
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = if (isSelected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Username and password fields, plus the image captcha row when the server has asked for one
 * through needCaptcha.
 */
@Composable
private fun PasswordLoginForm(
    username: String,
    password: String,
    needCaptcha: Boolean,
    captchaImage: String,
    captchaCode: String,
    loading: Boolean,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onCaptchaCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onLogin: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
        PPTextField(
            value = username,
            onValueChange = onUsernameChange,
            label = "用户名或手机号",
            placeholder = stringResource(id = R.string.input_username),
            enabled = !loading,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Next
        )

        PPTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = stringResource(id = R.string.password),
            placeholder = stringResource(id = R.string.input_password),
            isPassword = true,
            enabled = !loading,
            imeAction = if (needCaptcha) ImeAction.Next else ImeAction.Done,
            onImeAction = { if (!needCaptcha) onLogin() }
        )

        if (needCaptcha) {
            CaptchaInput(
                captchaImage = captchaImage,
                captchaCode = captchaCode,
                onCaptchaCodeChange = onCaptchaCodeChange,
                onRefresh = onRefreshCaptcha,
                loading = loading,
                onSubmit = onLogin
            )
        }
    }
}

/**
 * The phone and SMS code fields; the code input's resend action opens the captcha dialog rather
 * than sending an SMS directly.
 */
@Composable
internal fun SmsLoginForm(
    phone: String,
    smsCode: String,
    countdown: Int,
    loading: Boolean,
    sendingSms: Boolean,
    onPhoneChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onShowSmsCaptchaDialog: () -> Unit,
    onLogin: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
        PPPhoneInput(
            value = phone,
            onValueChange = onPhoneChange,
            enabled = !loading,
            imeAction = ImeAction.Next
        )

        // The countdown and sending flag come straight from the view model's state; this form
        // keeps no timer of its own.
        PPSmsCodeInput(
            value = smsCode,
            onValueChange = onSmsCodeChange,
            countdown = countdown,
            onResendCode = onShowSmsCaptchaDialog,
            isSending = sendingSms,
            enabled = !loading,
            onImeAction = onLogin
        )
    }
}

/**
 * Captcha code field next to a tappable image that refreshes the captcha. The image is decoded
 * from the captchaImage string, and one fetch is requested automatically if the row appears with
 * no image.
 */
@Composable
private fun CaptchaInput(
    captchaImage: String,
    captchaCode: String,
    onCaptchaCodeChange: (String) -> Unit,
    onRefresh: () -> Unit,
    loading: Boolean,
    onSubmit: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedTextField(
            value = captchaCode,
            onValueChange = { onCaptchaCodeChange(normalizedAuthInput(it).take(6)) },
            enabled = !loading,
            singleLine = true,
            modifier = Modifier.weight(1f),
            label = { Text("验证码") },
            placeholder = { Text("请输入验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            shape = RoundedCornerShape(12.dp)
        )

        // The whole 120 by 56 dp image box is the refresh target, and it stops responding while
        // loading.
        Box(
            modifier = Modifier
                .height(56.dp)
                .width(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = !loading, onClick = onRefresh),
            contentAlignment = Alignment.Center
        ) {
            // A blank string means no captcha has been loaded yet, so a prompt text is shown
            // instead of a bitmap.
            if (captchaImage.isBlank()) {
                Text("点击获取", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                // produceState is keyed on captchaImage, so each new string restarts decoding, and
                // the value starts as null, which shows the spinner until decoding ends. If
                // decoding fails the value stays null and the spinner keeps showing.
                val captchaBitmap by produceState<Bitmap?>(initialValue = null, captchaImage) {
                    value = withContext(Dispatchers.IO) {
                        // The image arrives as Base64, optionally with a data-URI prefix.
                        runCatching {
                            // substringAfter returns the whole string when no comma is present, so
                            // plain Base64 and the prefixed form go through the same call.
                            val bytes = Base64.decode(captchaImage.substringAfter(","), Base64.DEFAULT)
                            // runCatching turns an exception from Base64.decode into null;
                            // BitmapFactory.decodeByteArray also returns null for bytes it cannot
                            // decode.
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }.getOrNull()
                    }
                }
                val bitmap = captchaBitmap
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "验证码图片",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
    }

    // Keyed on Unit, this runs once when the row enters composition and reads captchaImage from
    // that first composition only. An empty image therefore triggers one automatic refresh, and a
    // later blank does not trigger another.
    LaunchedEffect(Unit) {
        if (captchaImage.isBlank()) onRefresh()
    }
}

/**
 * Password mode with both fields filled in and no captcha, showing the form just before
 * submission.
 */
@Preview(showBackground = true)
@Composable
private fun LoginScreenPasswordModePreLoginSuccessPreview() {
    PPIMTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                mode = LoginMode.PASSWORD,
                username = "testuser",
                password = "password123",
                needCaptcha = false
            ),
            onModeChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onCaptchaCodeChange = {},
            onPhoneChange = {},
            onSmsCodeChange = {},
            onRefreshCaptcha = {},
            onShowSmsCaptchaDialog = {},
            onCaptchaDismiss = {},
            onSmsCaptchaCodeChange = {},
            onRefreshSmsCaptcha = {},
            onSendSms = {},
            onLoginWithPassword = {},
            onLoginWithSms = {},
            onNavigateToRegister = {},
            onNavigateToForgotPassword = {},
            onNavigateToFeedback = {},
        )
    }
}

/**
 * Password mode with empty fields and no captcha row.
 */
@Preview(showBackground = true)
@Composable
private fun LoginScreenPasswordModePreview() {
    PPIMTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                mode = LoginMode.PASSWORD,
                username = "",
                password = "",
                needCaptcha = false
            ),
            onModeChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onCaptchaCodeChange = {},
            onPhoneChange = {},
            onSmsCodeChange = {},
            onRefreshCaptcha = {},
            onShowSmsCaptchaDialog = {},
            onCaptchaDismiss = {},
            onSmsCaptchaCodeChange = {},
            onRefreshSmsCaptcha = {},
            onSendSms = {},
            onLoginWithPassword = {},
            onLoginWithSms = {},
            onNavigateToRegister = {},
            onNavigateToForgotPassword = {},
            onNavigateToFeedback = {},
        )
    }
}

/**
 * SMS mode with empty fields and a countdown of zero.
 */
@Preview(showBackground = true)
@Composable
private fun LoginScreenSmsModePreview() {
    PPIMTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                mode = LoginMode.SMS,
                phone = "",
                smsCode = "",
                countdown = 0
            ),
            onModeChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onCaptchaCodeChange = {},
            onPhoneChange = {},
            onSmsCodeChange = {},
            onRefreshCaptcha = {},
            onShowSmsCaptchaDialog = {},
            onCaptchaDismiss = {},
            onSmsCaptchaCodeChange = {},
            onRefreshSmsCaptcha = {},
            onSendSms = {},
            onLoginWithPassword = {},
            onLoginWithSms = {},
            onNavigateToRegister = {},
            onNavigateToForgotPassword = {},
            onNavigateToFeedback = {},
        )
    }
}

/**
 * Password mode with needCaptcha set and an empty image, so the prompt text shows and the one-time
 * refresh effect calls the no-op onRefreshCaptcha.
 */
@Preview(showBackground = true)
@Composable
private fun LoginScreenWithCaptchaPreview() {
    PPIMTheme {
        LoginScreenContent(
            uiState = LoginUiState(
                mode = LoginMode.PASSWORD,
                username = "testuser",
                password = "password123",
                needCaptcha = true,
                captchaImage = "",
                captchaCode = ""
            ),
            onModeChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onCaptchaCodeChange = {},
            onPhoneChange = {},
            onSmsCodeChange = {},
            onRefreshCaptcha = {},
            onShowSmsCaptchaDialog = {},
            onCaptchaDismiss = {},
            onSmsCaptchaCodeChange = {},
            onRefreshSmsCaptcha = {},
            onSendSms = {},
            onLoginWithPassword = {},
            onLoginWithSms = {},
            onNavigateToRegister = {},
            onNavigateToForgotPassword = {},
            onNavigateToFeedback = {},
        )
    }
}

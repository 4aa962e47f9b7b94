/*
 * Renders the form for linking a phone number by SMS code, driven entirely by
 * SettingsViewModel.phoneBindState. Each edit is sent back through updatePhoneBindField, and the
 * screen redraws from the collected state. Requesting a code takes two steps: the button only
 * opens an image captcha dialog, and that dialog's confirm calls sendBindPhoneSmsWithCaptcha. The
 * bind button calls bindPhone and leaves the screen on success. The only state the screen owns
 * itself is whether the captcha dialog is showing.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPManagedCaptchaDialog
import com.example.ppim.ui.components.PPPhoneInput
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

/**
 * - 顶部：标题栏
 * - 表单：手机号输入、验证码输入框（右侧获取验证码按钮）
 * - 底部：绑定按钮（全宽主按钮，Primary）
 */
@Composable
fun BindPhoneScreen(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Every field read below (phone, smsCode, countdown, isSendingSms, isLoading, error) comes
    // from this one snapshot, so any ViewModel update recomposes the whole form.
    val state by viewModel.phoneBindState.collectAsState()
    // Held with remember, so the dialog flag is lost if the activity is recreated.
    var showCaptchaDialog by remember { mutableStateOf(false) }

    // The Unit key runs this once when the screen enters composition. The form therefore starts
    // from the ViewModel's reset state, not from what an earlier visit left behind.
    LaunchedEffect(Unit) {
        viewModel.resetPhoneBindState()
    }

    Scaffold(topBar = { PPTopBar(title = "绑定手机号", showBack = true, onBack = onBack) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Dimensions.pagePaddingHorizontal)
                .padding(vertical = Dimensions.spaceL),
            verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "绑定手机号后，可用于短信登录、找回密码等功能",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Dimensions.spaceS))
            // The phone field is disabled while a bind request is in progress (isLoading), so the
            // number can't change mid-request.
            PPPhoneInput(
                value = state.phone,
                onValueChange = { viewModel.updatePhoneBindField(phone = it) },
                enabled = !state.isLoading,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An edit longer than six characters is dropped whole rather than truncated.
                // Pasting "1234567" keeps the previous value. The number keyboard only suggests
                // digits and does not enforce them.
                OutlinedTextField(
                    value = state.smsCode,
                    onValueChange = { if (it.length <= 6) viewModel.updatePhoneBindField(smsCode = it) },
                    modifier = Modifier.weight(1f),
                    label = { Text("验证码") },
                    placeholder = { Text("请输入短信验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // While countdown is positive, the label shows the seconds left, so a countdown of
                // 42 reads "42s". The button is enabled only when the countdown is 0, no send is
                // running and the phone has exactly 11 characters.
                PPButton(
                    text = if (state.countdown > 0) "${state.countdown}s" else "获取验证码",
                    onClick = { 
                        if (state.phone.length == 11) {
                            // No SMS is sent here. The request goes out only after the captcha is
                            // confirmed in the dialog at the end of this function.
                            showCaptchaDialog = true
                        } else {
                            PPToastManager.showWarning("请输入正确的手机号")
                        }
                    },
                    type = PPButtonType.Secondary,
                    enabled = state.countdown == 0 && !state.isSendingSms && state.phone.length == 11,
                    isLoading = state.isSendingSms
                )
            }
            // Shown whenever state.error is non-null, directly below the code row.
            state.error?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.weight(1f))
            // Enabled only with an 11-character phone, a 6-character code and no bind in progress.
            // On success the optional message is toasted, then onBack leaves the screen. On
            // failure the error is toasted and the screen stays open.
            PPButton(
                text = "绑定",
                onClick = {
                    viewModel.bindPhone(
                        onSuccess = { msg -> 
                            msg?.let { PPToastManager.showSuccess(it) }
                            onBack() 
                        },
                        onError = { err ->
                            PPToastManager.showError(err)
                        }
                    )
                },
                fullWidth = true,
                type = PPButtonType.Primary,
                enabled = state.phone.length == 11 && state.smsCode.length == 6 && !state.isLoading,
                isLoading = state.isLoading,
            )
        }
    }

    // Placed outside the Scaffold so it overlays the whole screen. Confirm hides the dialog before
    // sending, and the send callback is empty. Any sending state, countdown or error therefore
    // reaches the screen only through phoneBindState.
    PPManagedCaptchaDialog(
        visible = showCaptchaDialog,
        getCaptchaImage = { viewModel.fetchCaptchaImage() },
        onConfirm = { key: String, code: String ->
            showCaptchaDialog = false
            viewModel.sendBindPhoneSmsWithCaptcha(key, code) { }
        },
        onDismiss = { showCaptchaDialog = false }
    )
}

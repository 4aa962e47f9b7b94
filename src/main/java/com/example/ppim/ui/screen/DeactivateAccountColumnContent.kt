/*
 * Renders the verification step for deactivating an account. If a phone is bound, it shows an
 * SMS-code input. Otherwise it shows a password field. Both inputs write edits through
 * viewModel.updateSecurityVerifyField and show the value read back from verifyState, so the
 * displayed text follows view-model state. Resending a code does not call the view model; it bumps
 * a counter and opens a captcha dialog, and the caller holds both. An error in verifyState appears
 * under whichever input is shown.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.PPSmsCodeInput
import com.example.ppim.ui.viewmodel.SecurityVerifyState
import com.example.ppim.ui.viewmodel.SettingsViewModel

/**
 * The captcha counter and the dialog flag are state holders owned by the caller; this composable
 * only writes to them.
 */
@Composable
internal fun DeactivateAccountColumn(
    isPhoneBound: Boolean,
    maskedPhone: String?,
    viewModel: SettingsViewModel,
    verifyState: SecurityVerifyState,
    captchaRefreshTrigger: MutableIntState,
    showCaptchaDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(20.dp), verticalArrangement = Arrangement.Top) {
        if (isPhoneBound) {
            Text("短信验证", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text("验证码将发送到绑定的手机号 $maskedPhone", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))
            PPSmsCodeInput(
                value = verifyState.smsCode,
                onValueChange = remember(viewModel) { { code: String -> viewModel.updateSecurityVerifyField(smsCode = code) } },
                countdown = verifyState.countdown,
                // A fresh captcha has to be solved before the SMS is sent
                onResendCode = remember {
                    {
                        // Incrementing gives a new value on every resend, for example 3 then 4.
                        // Readers of the counter therefore see a change even when the dialog flag
                        // is already true and setting it again changes nothing.
                        captchaRefreshTrigger.intValue++
                        showCaptchaDialog.value = true
                    }
                },
                isSending = verifyState.isSendingSms
            )
        } else {
            Text("密码验证", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            Text("您未绑定手机号，请通过密码验证身份", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = verifyState.password,
                onValueChange = remember(viewModel) { { pwd: String -> viewModel.updateSecurityVerifyField(password = pwd) } },
                modifier = Modifier.fillMaxWidth(),
                label = AccountSecurityPieces.passwordLabel,
                placeholder = AccountSecurityPieces.passwordPlaceholder,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                shape = RoundedCornerShape(12.dp),
                singleLine = true
            )
        }
        // The 8 dp gap is added only together with the message, so no empty space sits under the
        // input when there is no error.
        if (verifyState.error != null) {
            Spacer(Modifier.height(8.dp))
            Text(verifyState.error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

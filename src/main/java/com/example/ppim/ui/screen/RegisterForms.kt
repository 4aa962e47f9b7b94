/*
 * Holds the four registration step forms that RegisterContent chooses among, plus a small
 * error-text helper. Each form is stateless: field values and errors come in as parameters, and
 * edits and actions go out through the callbacks given. The caller's isLoading flag disables each
 * form's inputs. The real-name form also locks once verification has passed. The captcha form
 * turns its image string into a bitmap with produceState and falls back to a tap-to-load
 * placeholder when the string is blank.
 */
package com.example.ppim.ui.screen

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.components.AgreementConsent
import com.example.ppim.ui.components.PPTextField
import com.example.ppim.ui.theme.Dimensions

/** Step 0: account name, nickname and password. */
@Composable
internal fun BasicInfoFormStep0(
    username: String,
    usernameError: String?,
    nickname: String,
    nicknameError: String?,
    password: String,
    passwordError: String?,
    isLoading: Boolean,
    onUsernameChange: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // All three fields share one enabled flag. Each shows its error only when that error string is
    // non-null, so an empty string still counts as an error.
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
        PPTextField(
            value = username, onValueChange = onUsernameChange, label = "用户名", placeholder = "请输入用户名",
            isError = usernameError != null, errorMessage = usernameError, enabled = !isLoading, imeAction = ImeAction.Next
        )
        PPTextField(
            value = nickname, onValueChange = onNicknameChange, label = "昵称", placeholder = "请输入昵称",
            isError = nicknameError != null, errorMessage = nicknameError, enabled = !isLoading, imeAction = ImeAction.Next
        )
        // The Done key on the password field calls onSubmit, the same action as the step 0 primary
        // button.
        PPTextField(
            value = password, onValueChange = onPasswordChange, label = "密码", placeholder = "请输入密码",
            isPassword = true, isError = passwordError != null, errorMessage = passwordError, enabled = !isLoading,
            imeAction = ImeAction.Done, onImeAction = onSubmit
        )
    }
}

/** Step 1: the phone number and the SMS code sent to it, as the SMS login takes them. */
@Composable
internal fun RegistrationVerificationForm(
    phone: String,
    authCode: String,
    phoneError: String?,
    authCodeError: String?,
    countdown: Int,
    isLoading: Boolean,
    isSendingSms: Boolean,
    onPhoneChange: (String) -> Unit,
    onAuthCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onVerify: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
        // The arguments are passed by position. phone and authCode are both Strings, and the two
        // change callbacks have the same type, so swapping their order would compile but mix the
        // fields up.
        SmsLoginForm(phone, authCode, countdown, isLoading, isSendingSms, onPhoneChange, onAuthCodeChange, onSendCode, onVerify)
        // Errors go below the whole SMS form rather than inside the fields. A phone error comes
        // before a code error, and both can show at once.
        phoneError?.let { FieldError(it) }
        authCodeError?.let { FieldError(it) }
    }
}

/** Step 2: the image captcha the server asked for; tapping the image loads a new one. */
@Composable
internal fun CaptchaStepForm(
    captchaImage: String,
    captchaCode: String,
    isLoading: Boolean,
    onCaptchaCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onVerify: () -> Unit
) {
    // Keyed on captchaImage, so a new string restarts the load. The remembered state is not keyed,
    // so the previous bitmap stays on screen until the new one is assigned. A blank string yields
    // null, which shows the "点击获取" placeholder.
    val bitmap by produceState<Bitmap?>(null, captchaImage) {
        value = if (captchaImage.isBlank()) null else loadCaptchaBitmap(captchaImage)
    }
    // The input takes weight 1f, so it gets whatever width is left after the fixed 120dp image box
    // and the 12dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        PPTextField(
            value = captchaCode, onValueChange = onCaptchaCodeChange, label = "验证码", placeholder = "请输入验证码",
            enabled = !isLoading, keyboardType = KeyboardType.Text, imeAction = ImeAction.Done, onImeAction = onVerify,
            modifier = Modifier.weight(1f)
        )
        // The whole box is the refresh target, placeholder included, so tapping "点击获取" asks for a
        // captcha. Taps are ignored while loading.
        Box(
            modifier = Modifier
                .height(56.dp)
                .width(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = !isLoading, onClick = onRefreshCaptcha),
            contentAlignment = Alignment.Center
        ) {
            // bitmap is a delegated property and cannot be smart-cast, so it is copied to a local
            // before the null check.
            val image = bitmap
            if (image != null) {
                Image(bitmap = image.asImageBitmap(), contentDescription = "验证码图片", modifier = Modifier.fillMaxSize())
            } else {
                Text("点击获取", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Step 3: real name and ID number, with consent to the privacy policy before the check. */
@Composable
internal fun RealNameForm(
    realName: String,
    idCard: String,
    isLoading: Boolean,
    realNameVerified: Boolean,
    privacyPolicyChecked: Boolean,
    onRealNameChange: (String) -> Unit,
    onIdCardChange: (String) -> Unit,
    onPrivacyPolicyCheckedChange: (Boolean) -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onVerify: () -> Unit
) {
    // One flag locks the name, the ID number and the consent checkbox. After verification passes,
    // none of them can change, so consent cannot be withdrawn afterwards.
    val editable = !isLoading && !realNameVerified
    Column(verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
        PPTextField(
            value = realName, onValueChange = onRealNameChange, label = "真实姓名", placeholder = "请输入真实姓名",
            enabled = editable, imeAction = ImeAction.Next
        )
        PPTextField(
            value = idCard, onValueChange = onIdCardChange, label = "身份证号", placeholder = "请输入身份证号",
            enabled = editable, imeAction = ImeAction.Done, onImeAction = onVerify
        )
        if (realNameVerified) {
            Text("实名认证已通过", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        // Both link callbacks point to onPrivacyPolicyClick, so either link in this consent row
        // opens the privacy policy.
        AgreementConsent(
            checked = privacyPolicyChecked,
            enabled = editable,
            onCheckedChange = onPrivacyPolicyCheckedChange,
            onOpenUserAgreement = onPrivacyPolicyClick,
            onOpenPrivacyPolicy = onPrivacyPolicyClick,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun FieldError(message: String) {
    // Uses the theme's error colour in bodySmall, under the fields it belongs to.
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

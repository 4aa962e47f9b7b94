/*
 * Runs a two-step phone rebinding flow whose data all comes from SettingsViewModel.phoneBindState.
 * Step 1 checks an SMS code sent to the bound number, and step 2 takes a new number and its code.
 * On each step, the "get code" button only sets a local flag that opens a captcha dialog. The view
 * model's send method is called from that dialog's confirm, with its key and code. Step1Content
 * and Step2Content hold no state of their own: they take values and callbacks, and they only
 * render. StepIndicator draws progress from state.step, and maskPhone hides the middle of the old
 * number.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.AccountManager
import com.example.ppim.ui.components.PPButton
import com.example.ppim.ui.components.PPButtonType
import com.example.ppim.ui.components.PPManagedCaptchaDialog
import com.example.ppim.ui.components.PPPhoneInput
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.SettingsViewModel

/**
 * 换绑手机号页面
 *
 * 流程：
 * 1. 向原手机号验证（发验证码 -> 输入 -> 验证成功）
 * 2. 向新手机号验证（输入新手机号，发验证码 -> 输入 -> 完成后退出）
 */
@Composable
fun ChangePhoneScreen(
    onBack: () -> Unit,
    accountManager: AccountManager,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // Every field read below comes from this one flow, so any change in the view model's
    // phone-bind state recomposes the screen.
    val state by viewModel.phoneBindState.collectAsState()
    // Read again on every recomposition; a null phone becomes an empty string, which maskPhone
    // returns unchanged.
    val currentPhone = accountManager.getPhone() ?: ""
    // The Unit key makes this run once, after the screen first enters composition, so a step, code
    // or countdown left from an earlier visit is cleared.
    LaunchedEffect(Unit) { viewModel.resetPhoneBindState() }

    // 发送短信前的图形验证码弹窗
    var showOldPhoneCaptchaDialog by remember { mutableStateOf(false) }
    // These flags live in remember, not in the view model, so they survive recomposition but not a
    // configuration change or leaving the screen.
    var showNewPhoneCaptchaDialog by remember { mutableStateOf(false) }

    // The two captcha dialogs sit outside the Scaffold, so they are composed on both steps; only
    // their visible flags decide whether they show.
    Scaffold(
        topBar = {
            PPTopBar(
                title = "换绑手机号",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Dimensions.pagePaddingHorizontal)
                .padding(vertical = Dimensions.spaceL),
            verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
            horizontalAlignment = Alignment.Start
        ) {
            // The titles list has exactly two entries, matching totalSteps.
            StepIndicator(
                currentStep = state.step,
                totalSteps = 2,
                stepTitles = listOf("验证原手机号", "绑定新手机号")
            )
            Spacer(modifier = Modifier.height(Dimensions.spaceL))

            // Any step value other than 1 falls into the else branch and shows the new-number
            // step.
            if (state.step == 1) {
                // remember(viewModel) keeps one lambda instance across recompositions, so
                // Step1Content gets a stable callback and is rebuilt only if the view model
                // changes.
                val onSmsCodeChange = remember(viewModel) { { code: String -> viewModel.updatePhoneBindField(smsCode = code) } }
                // The lambda writes through the delegated state variable, so setting it here
                // recomposes and shows the old-phone captcha dialog.
                val onGetSmsCode = remember { { showOldPhoneCaptchaDialog = true } }
                // The success callback is empty, so moving to step 2 can only come through
                // state.step changing; errors handed to the callback are toasted.
                val onChangePhoneStep1Next = remember(viewModel) { { viewModel.changePhoneStep1({}, { err -> PPToastManager.showError(err) }) } }
                Step1Content(
                    phone = currentPhone,
                    smsCode = state.smsCode,
                    countdown = state.countdown,
                    sendingSms = state.isSendingSms,
                    loading = state.isLoading,
                    error = state.error,
                    onSmsCodeChange = onSmsCodeChange,
                    onGetSmsCode = onGetSmsCode,
                    onNext = onChangePhoneStep1Next
                )
            } else {
                val onNewPhoneChange = remember(viewModel) { { p: String -> viewModel.updatePhoneBindField(newPhone = p) } }
                val onSmsCodeChangeStep2 = remember(viewModel) { { code: String -> viewModel.updatePhoneBindField(smsCode = code) } }
                val onGetSmsCodeStep2 = remember { { showNewPhoneCaptchaDialog = true } }
                // onBack is a key as well, so a new onBack from the caller rebuilds the lambda
                // instead of calling an outdated one.
                val onConfirmChange = remember(viewModel, onBack) {
                    {
                        // On success, a non-null message is toasted before onBack leaves the
                        // screen; a null message leaves silently.
                        viewModel.changePhoneStep2(
                            onSuccess = { successMessage ->
                                successMessage?.let { PPToastManager.showSuccess(it) }
                                onBack()
                            },
                            onError = { err -> PPToastManager.showError(err) }
                        )
                    }
                }
                Step2Content(
                    newPhone = state.newPhone,
                    smsCode = state.smsCode,
                    countdown = state.countdown,
                    sendingSms = state.isSendingSms,
                    loading = state.isLoading,
                    error = state.error,
                    onPhoneChange = onNewPhoneChange,
                    onSmsCodeChange = onSmsCodeChangeStep2,
                    onGetSmsCode = onGetSmsCodeStep2,
                    onConfirm = onConfirmChange
                )
            }
        }
    }

    // 原手机号验证码输入
    PPManagedCaptchaDialog(
        visible = showOldPhoneCaptchaDialog,
        getCaptchaImage = { viewModel.fetchCaptchaImage() },
        onConfirm = { key, code ->
            showOldPhoneCaptchaDialog = false
            viewModel.sendSmsToBoundPhoneWithCaptcha(key, code) {}
        },
        onDismiss = { showOldPhoneCaptchaDialog = false }
    )

    // 新手机号验证码输入
    PPManagedCaptchaDialog(
        visible = showNewPhoneCaptchaDialog,
        getCaptchaImage = { viewModel.fetchCaptchaImage() },
        onConfirm = { key, code ->
            showNewPhoneCaptchaDialog = false
            viewModel.sendSmsToNewPhoneWithCaptcha(state.newPhone, key, code) {}
        },
        onDismiss = { showNewPhoneCaptchaDialog = false }
    )
}

/**
 * For each step from 1 to totalSteps, draws a numbered circle over its title. Steps below
 * currentStep count as completed and the one equal to it as current; both use primary colors, and
 * later steps use surfaceVariant. For example, currentStep 2 of 2 marks step 1 completed and step
 * 2 current. A currentStep above totalSteps marks every step completed, and 0 highlights none.
 */
@Composable
fun StepIndicator(
    currentStep: Int,
    totalSteps: Int,
    stepTitles: List<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (step in 1..totalSteps) {
            val isCompleted = step < currentStep
            val isCurrent = step == currentStep
            // weight(1f) on each column gives every step an equal share of the row width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // RoundedCornerShape(50) is a 50 percent radius, which turns the 32dp square into
                // a circle.
                Surface(
                    modifier = Modifier.size(32.dp),
                    shape = RoundedCornerShape(50),
                    color = when {
                        // Completed and current steps get the same circle color; only the title's
                        // font weight below tells them apart.
                        isCompleted -> MaterialTheme.colorScheme.primary
                        isCurrent -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = step.toString(),
                            color = if (isCompleted || isCurrent)
                                MaterialTheme.colorScheme.onPrimary
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stepTitles.getOrElse(step - 1) { "" },
                    color = when {
                        isCompleted || isCurrent -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Shows the masked bound number, a code field, a send button with countdown, an optional error and
 * the next button. Nothing is stored here; every edit and click goes back through the callbacks.
 */
@Composable
private fun Step1Content(
    phone: String,
    smsCode: String,
    countdown: Int,
    sendingSms: Boolean,
    loading: Boolean,
    error: String?,
    onSmsCodeChange: (String) -> Unit,
    onGetSmsCode: () -> Unit,
    onNext: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "请验证原手机号 ${maskPhone(phone)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = smsCode,
                onValueChange = { if (it.length <= 6) onSmsCodeChange(it) },
                modifier = Modifier.weight(1f),
                label = { Text("验证码") },
                placeholder = { Text("请输入验证码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp)
            )
            // While the countdown runs, the label shows the seconds left (45 shows "45s"). The
            // button stays disabled until the countdown reaches 0 and no send is in flight.
            PPButton(
                text = if (countdown > 0) "${countdown}s" else "获取验证码",
                onClick = onGetSmsCode,
                type = PPButtonType.Secondary,
                enabled = countdown == 0 && !sendingSms,
                isLoading = sendingSms
            )
        }
        // state.error is shown here in addition to any toast raised by the callbacks.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.weight(1f))
        // Enabled only when the code has exactly 6 characters and no request is loading.
        PPButton(
            text = "下一步",
            onClick = onNext,
            type = PPButtonType.Primary,
            enabled = smsCode.length == 6 && !loading,
            isLoading = loading,
            fullWidth = true
        )
    }
}

/**
 * Like Step1Content, but with a new-number input above the code row; both buttons also depend on
 * the number's length.
 */
@Composable
private fun Step2Content(
    newPhone: String,
    smsCode: String,
    countdown: Int,
    sendingSms: Boolean,
    loading: Boolean,
    error: String?,
    onPhoneChange: (String) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onGetSmsCode: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "请输入新手机号并验证",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // The number input is locked while the confirm request is loading, so the number cannot
        // change under it.
        PPPhoneInput(
            value = newPhone,
            onValueChange = onPhoneChange,
            enabled = !loading,
            label = "新手机号",
            placeholder = "请输入新手机号"
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = smsCode,
                onValueChange = { if (it.length <= 6) onSmsCodeChange(it) },
                modifier = Modifier.weight(1f),
                label = { Text("验证码") },
                placeholder = { Text("请输入验证码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp)
            )
            // Sending also needs the new number to be exactly 11 characters long; only the length
            // is checked here.
            PPButton(
                text = if (countdown > 0) "${countdown}s" else "获取验证码",
                onClick = onGetSmsCode,
                type = PPButtonType.Secondary,
                enabled = countdown == 0 && !sendingSms && newPhone.length == 11,
                isLoading = sendingSms
            )
        }
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.weight(1f))
        // Confirm needs an 11-character number, a 6-character code and no request in flight.
        PPButton(
            text = "确认换绑",
            onClick = onConfirm,
            type = PPButtonType.Primary,
            enabled = newPhone.length == 11 && smsCode.length == 6 && !loading,
            isLoading = loading,
            fullWidth = true
        )
    }
}

/**
 * Keeps the first 3 and last 4 characters with four asterisks between them: "13812345678" becomes
 * "138****5678". Strings shorter than 7 characters, including the empty string, are returned as
 * they are.
 */
private fun maskPhone(phone: String): String {
    if (phone.length < 7) return phone
    val prefix = phone.substring(0, 3)
    val suffix = phone.substring(phone.length - 4)
    return "${prefix}****${suffix}"
}

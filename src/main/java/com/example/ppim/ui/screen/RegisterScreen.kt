/*
 * Connects AuthViewModel to the registration UI. It collects registerUiState, keeps the step 0
 * terms checkbox as local saveable state, and maps each RegisterContent callback to a ViewModel
 * call. The SMS captcha dialog sits in the same Box, above the content. Two effects react to
 * state: one moves errors into toasts, and the other announces completion and navigates away.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.ppim.ui.components.AuthScreenLayout
import com.example.ppim.ui.components.PPCaptchaDialog
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.AuthViewModel
import com.example.ppim.util.InAppBrowser

/**
 * Registration: the steps RegisterContent lays out, with the SMS captcha dialog over them. Errors
 * become toasts, except those raised while the dialog is open, which the dialog shows.
 */
@Composable
fun RegisterScreen(
    vm: AuthViewModel,
    onRegisterSuccess: () -> Unit,
    onBack: () -> Unit,
    onWechatLogin: () -> Unit
) {
    val uiState by vm.registerUiState.collectAsState()
    val context = LocalContext.current
    // The terms checkbox is kept here, not in the ViewModel, and survives configuration changes.
    // Only the step 0 submit checks it.
    var agreementChecked by rememberSaveable { mutableStateOf(false) }

    // Keyed on both values. If showCaptchaDialog turns false while an error is still set, this
    // runs again and that error becomes a toast. The dialog's onDismiss clears the error first, so
    // closing it by hand does not produce a toast.
    LaunchedEffect(uiState.error, uiState.showCaptchaDialog) {
        val error = uiState.error
        if (error != null && !uiState.showCaptchaDialog) {
            PPToastManager.showError(error)
            // Setting the error back to null means a later error with the same text changes the
            // key again and is toasted again.
            vm.clearRegisterError()
        }
    }
    // This also runs when the screen first composes with isCompleted already true, not only when
    // the flag changes.
    LaunchedEffect(uiState.isCompleted) {
        if (uiState.isCompleted) {
            PPToastManager.showSuccess("注册成功")
            onRegisterSuccess()
        }
    }

    // The top-bar back button and the "去登录" link both leave through leaveRegistration, which is
    // given onBack.
    val leave = { vm.leaveRegistration(onBack) }
    Box(modifier = Modifier.fillMaxSize()) {
        AuthScreenLayout(
            title = "创建账号",
            subtitle = "注册后即可开始聊天",
            topBar = { TextButton(onClick = leave, enabled = !uiState.isLoading) { Text("返回") } }
        ) {
            // agreementUrls().first is the user agreement and second is the privacy policy.
            // completeRegister gets an empty callback, because navigation happens through the
            // isCompleted effect. The step 0 "遇到问题？" link calls onWechatLogin.
            RegisterContent(
                uiState = uiState,
                onUsernameChange = { vm.updateRegisterField(username = it) },
                onNicknameChange = { vm.updateRegisterField(nickname = it) },
                onPasswordChange = { vm.updateRegisterField(password = it) },
                onSubmitBasicInfo = {
                    if (!agreementChecked) {
                        PPToastManager.showError("请先阅读并同意《用户协议》和《隐私政策》")
                    } else {
                        // The consent is confirmed before submitBasicInfo, each time step 0 is
                        // sent with the box ticked. An unticked box only shows a toast and calls
                        // neither.
                        vm.confirmPrivacyConsent()
                        vm.submitBasicInfo()
                    }
                },
                onPhoneChange = { vm.updateRegisterField(phone = it) },
                onAuthCodeChange = { vm.updateRegisterField(authCode = it) },
                onShowSmsCaptchaDialog = vm::showRegisterCaptchaDialog,
                onVerifyRegistration = vm::verifyRegistration,
                onCaptchaCodeChange = { vm.updateRegisterField(captchaCode = it) },
                onRefreshCaptcha = vm::loadRegisterCaptcha,
                onVerifyRegisterCaptcha = vm::verifyRegisterCaptcha,
                realNameConsentAccepted = uiState.realNameConsentAccepted,
                onRealNameChange = { vm.updateRegisterField(realName = it) },
                onIdCardChange = { vm.updateRegisterField(idCard = it) },
                onRealNameConsentChange = vm::updateRealNameConsent,
                onOpenPrivacyPolicy = {
                    InAppBrowser.open(context, vm.agreementUrls().second, "隐私政策暂未配置", "隐私政策链接格式无效")
                },
                onRegisterRealName = vm::registerRealName,
                onCompleteRegister = { vm.completeRegister {} },
                onGoBack = vm::goBackStep,
                onNavigateToFeedback = onWechatLogin,
                agreementChecked = agreementChecked,
                onAgreementCheckedChange = { agreementChecked = it },
                onOpenUserAgreement = {
                    InAppBrowser.open(context, vm.agreementUrls().first, "用户协议暂未配置", "用户协议链接格式无效")
                },
                onBackToLogin = leave
            )
        }
        // The dialog is always composed and shown through visible. showRegisterCaptchaDialog both
        // opens it and refreshes its image. The spinner follows isSendingSms, and the error is
        // passed only while the dialog is showing.
        PPCaptchaDialog(
            visible = uiState.showCaptchaDialog,
            captchaImage = uiState.smsCaptchaImage,
            captchaCode = uiState.smsCaptchaCode,
            onCaptchaCodeChange = { vm.updateRegisterField(smsCaptchaCode = it) },
            isLoading = uiState.isSendingSms,
            onRefresh = vm::showRegisterCaptchaDialog,
            onConfirm = vm::sendRegisterSms,
            onDismiss = {
                vm.clearRegisterError()
                vm.hideRegisterCaptchaDialog()
            },
            error = if (uiState.showCaptchaDialog) uiState.error else null
        )
    }
}

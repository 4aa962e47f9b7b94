package com.example.ppim.ui.viewmodel

/**
 * 登录界面UI状态
 */
data class LoginUiState(
    val mode: LoginMode = LoginMode.PASSWORD,
    val username: String = "",
    val password: String = "",
    // 验证码相关
    val needCaptcha: Boolean = false,
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    // 短信登录相关
    val phone: String = "",
    val smsCode: String = "",
    // 验证码弹窗显示状态
    val showCaptchaDialog: Boolean = false,
    val smsCaptchaKey: String = "",
    val smsCaptchaImage: String = "",
    val smsCaptchaCode: String = "",
    // UI状态
    val countdown: Int = 0,
    val isLoading: Boolean = false,
    val isSendingSms: Boolean = false,
    val error: String? = null
)

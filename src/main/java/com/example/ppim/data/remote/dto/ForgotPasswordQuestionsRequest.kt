package com.example.ppim.data.remote.dto

/** 忘记密码：获取对应账号的密保问题列表（附图形验证码）。 */
data class ForgotPasswordQuestionsRequest(
    val username: String,
    val captcha_key: String,
    val captcha_code: String,
)

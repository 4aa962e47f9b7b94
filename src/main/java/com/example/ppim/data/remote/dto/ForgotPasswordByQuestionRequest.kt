package com.example.ppim.data.remote.dto

/** 忘记密码：回答密保问题后设置新密码。 */
data class ForgotPasswordByQuestionRequest(
    val username: String,
    val sort_order: Int,
    val answer: String,
    val new_password: String,
    val captcha_key: String,
    val captcha_code: String,
)

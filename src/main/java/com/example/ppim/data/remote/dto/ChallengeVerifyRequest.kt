package com.example.ppim.data.remote.dto

/** 验证挑战请求 */
data class ChallengeVerifyRequest(
    val challenge_id: String,
    val method: String,
    val sms_code: String? = null,
    val answer: SecurityQuestionAnswerDto? = null,
    val trust_device: Boolean = true
)

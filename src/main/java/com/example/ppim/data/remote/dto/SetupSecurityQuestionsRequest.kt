/*
 * Security question setup request; sms_code and password may be left null, but questions is
 * required.
 */
package com.example.ppim.data.remote.dto

data class SetupSecurityQuestionsRequest(
    val sms_code: String? = null,
    val password: String? = null,
    val questions: List<SecurityQuestionItemDto>
)

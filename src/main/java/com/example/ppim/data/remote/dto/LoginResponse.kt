/*
 * Login reply where the status string decides which fields apply: a token and profile on success,
 * or challenge and verification options when verification is needed.
 */
package com.example.ppim.data.remote.dto

data class LoginResponse(
    val status: String,
    val access_token: String? = null,
    val id: Int? = null,
    val username: String? = null,
    val nickname: String? = null,
    val avatar_storage_key: String? = null,
    val dynamic_post_enabled: Boolean? = null,
    val need_captcha: Boolean? = null,
    // status=need_verification 时
    val challenge_id: String? = null,
    val verify_methods: List<String> = emptyList(),
    val phone_hint: String? = null,
    val security_questions: List<SecurityQuestionBrief> = emptyList()
) {
    /**
     * Matches only the exact string "success"; any other status, including need_verification,
     * gives false.
     */
    val isSuccess get() = status == "success"
    val needVerification get() = status == "need_verification"
}

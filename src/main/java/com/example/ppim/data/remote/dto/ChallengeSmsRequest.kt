/*
 * Bundles a challenge_id with captcha_key and captcha_code, all non-null strings.
 */
package com.example.ppim.data.remote.dto

data class ChallengeSmsRequest(
    val challenge_id: String,
    val captcha_key: String,
    val captcha_code: String
)

/*
 * Tells whether the login check requires a captcha to be solved.
 */
package com.example.ppim.data.remote.dto

data class LoginCheckResponse(
    val need_captcha: Boolean,
)

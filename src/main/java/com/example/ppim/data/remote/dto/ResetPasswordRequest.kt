/*
 * Only country_code has a default ("+86"); phone, sms_code and new_password are required.
 */
package com.example.ppim.data.remote.dto

data class ResetPasswordRequest(
    val phone: String,
    val country_code: String = "+86",
    val sms_code: String,
    val new_password: String
)

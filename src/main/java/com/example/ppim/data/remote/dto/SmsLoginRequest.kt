/*
 * SMS code login request, where country_code defaults to "+86" when not given.
 */
package com.example.ppim.data.remote.dto

data class SmsLoginRequest(
    val phone: String,
    val country_code: String = "+86",
    val sms_code: String
)

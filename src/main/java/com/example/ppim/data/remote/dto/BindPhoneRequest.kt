/*
 * Phone-binding request in which country_code defaults to "+86" unless a caller overrides it.
 */
package com.example.ppim.data.remote.dto

data class BindPhoneRequest(
    val phone: String,
    val country_code: String = "+86",
    val sms_code: String
)

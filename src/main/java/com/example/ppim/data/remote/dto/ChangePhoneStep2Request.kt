package com.example.ppim.data.remote.dto

// ========== 换手机第二步 ==========
data class ChangePhoneStep2Request(
    val change_token: String,
    val new_phone: String,
    val country_code: String = "+86",
    val sms_code: String
)

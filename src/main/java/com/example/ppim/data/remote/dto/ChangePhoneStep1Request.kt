package com.example.ppim.data.remote.dto

// ========== 换手机第一步 ==========
data class ChangePhoneStep1Request(
    val sms_code: String
)

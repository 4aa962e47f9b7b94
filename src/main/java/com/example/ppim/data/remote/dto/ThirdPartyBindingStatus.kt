package com.example.ppim.data.remote.dto

/**
 * 第三方账号绑定状态
 */
data class ThirdPartyBindingStatus(
    val wechat: Boolean = false,
    val apple: Boolean = false,
    val google: Boolean = false
)

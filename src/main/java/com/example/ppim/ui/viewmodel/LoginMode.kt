package com.example.ppim.ui.viewmodel

/**
 * 登录模式枚举
 */
enum class LoginMode {
    /**
     * An exhaustive `when` over this enum must handle both modes.
     */
    PASSWORD, // 密码登录
    SMS       // 短信验证码登录
}

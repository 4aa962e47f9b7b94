/*
 * Gives the encryption layer one IOException type with two factories whose message prefixes tell
 * setup failures from decryption failures.
 */
package com.example.ppim.data.remote.encryption

import java.io.IOException

/**
 * 会话加密层的失败：握手失败、密文无法解密。
 * 继承 IOException，OkHttp 拦截链与 Retrofit 调用方按网络错误处理。
 */
class SecurityViolation(message: String, cause: Throwable? = null) : IOException(message, cause) {
    /**
     * Only decryptFailed takes a cause; cipherInitFailed carries detail text only.
     */
    companion object {
        fun cipherInitFailed(detail: String): SecurityViolation =
            SecurityViolation("会话加密初始化失败: $detail")

        fun decryptFailed(detail: String, cause: Throwable? = null): SecurityViolation =
            SecurityViolation("会话密文解密失败: $detail", cause)
    }
}

package com.example.ppim.data.remote.encryption

import okhttp3.MediaType

/**
 * 判定一个 HTTP 请求是否走会话加密（[SessionRetryInterceptor] 与 [EncryptionInterceptor] 共用）。
 *
 * - 仅 `/ppim/` 下的业务接口加密；
 * - `session-init`（握手本身）与 `config`（公开配置 / 线路探测）明文；
 * - 无请求体或 JSON 请求体加密，其余类型（multipart 上传等）明文。
 */
object HttpEncryptionPolicy {
    private const val API_PREFIX = "/ppim/"
    private val PLAIN_PATHS = setOf("session-init", "config")

    fun action(path: String, contentType: MediaType?): HttpEncryptionAction {
        val relative = path.substringAfter(API_PREFIX, missingDelimiterValue = "")
        if (relative.isEmpty() || relative in PLAIN_PATHS) {
            return HttpEncryptionAction.PLAIN
        }
        if (contentType != null && contentType.subtype != "json") {
            return HttpEncryptionAction.PLAIN
        }
        return HttpEncryptionAction.ENCRYPT
    }
}

package com.example.ppim.data.remote

import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** 仅保留 scheme://host[:port]（默认端口省略），用于安全展示目标地址；无法解析时返回占位文本 */
fun safeNetworkTarget(rawUrl: String): String {
    var value = rawUrl.trim()
    val scheme = value.substringBefore("://", "").lowercase(Locale.ROOT)
    when (scheme) {
        "http", "https" -> Unit
        // ws/wss 换成 http/https 以便 HttpUrl 解析
        "ws" -> value = "http://" + value.substringAfter("://")
        "wss" -> value = "https://" + value.substringAfter("://")
        else -> return "(无效地址)"
    }
    val url = value.toHttpUrlOrNull() ?: return "(无效地址)"
    val isDefaultPort =
        ((scheme == "https" || scheme == "wss") && url.port == 443) ||
            ((scheme == "http" || scheme == "ws") && url.port == 80)
    // Keeps the original ws/wss scheme; path, query and user info are dropped.
    return scheme + "://" + url.host + (if (isDefaultPort) "" else ":" + url.port)
}

/*
 * Accepts the trimmed input only when java.net.URI parses it with an http or https scheme and a
 * non-blank host.
 */
package com.example.ppim.ui.viewmodel

import java.net.URI

/**
 * 功能：校验并返回可用的 HTTP(S) 产品文档地址。
 * 参数：raw=原始 URL。
 * 返回值：可用 URL；不可用时返回空字符串。
 * 异常：不抛异常；非法输入按不可用处理。
 */
fun validatedProductLegalDocumentUrl(raw: String): String {
    val value = raw.trim()
    val isUsable = runCatching {
        val uri = URI(value)
        (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
            !uri.host.isNullOrBlank()
    }.getOrDefault(false)
    return if (isUsable) value else ""
}

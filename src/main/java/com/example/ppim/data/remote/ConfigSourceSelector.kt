/*
 * Tries config source URLs in list order and returns the first one that passes every check, as its
 * index plus its routes, or null if none passes. Each URL is fetched under the per-source timeout.
 * It must then have a 2xx status, a non-blank body and a non-empty route list after decryption.
 * The first failed check reports the index and a reason to onRejected and moves on to the next
 * URL.
 */
package com.example.ppim.data.remote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 按配置列表顺序选取第一个可用源。
 *
 * “可用”被定义为：HTTP 成功、有非空正文、解密/解析成功、并得到至少一条[Route]。
 * 任一环节失败即该 source 被判不可用，继续下一个；全部不可用时返回 null。
 */
internal object ConfigSourceSelector {

    suspend fun select(
        urls: List<String>,
        perSourceTimeoutMs: Long,
        fetch: suspend (url: String, timeoutMs: Long) -> ConfigFetchResult,
        decryptRoutes: (String) -> List<Route>,
        onRejected: (sourceIndex: Int, reason: String) -> Unit = { _, _ -> },
    ): ConfigSourceSelection? {
        require(urls.isNotEmpty()) { "config 链接至少需要 1 条" }
        require(perSourceTimeoutMs > 0) { "config 单源超时必须大于 0" }
        for ((index, url) in urls.withIndex()) {
            val result = try {
                // The same limit bounds the coroutine and is handed to fetch. Because fetch's
                // result type is non-null, a null here can only mean the timeout elapsed.
                withTimeoutOrNull(perSourceTimeoutMs) { fetch(url, perSourceTimeoutMs) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                onRejected(index, "请求失败")
                continue
            }
            if (result == null) {
                onRejected(index, "请求超时")
                continue
            }
            if (result.statusCode !in 200..299) {
                onRejected(index, "HTTP ${result.statusCode}")
                continue
            }
            // Trimming makes a whitespace-only body count as empty.
            val body = result.body?.trim()
            if (body.isNullOrEmpty()) {
                onRejected(index, "响应正文为空")
                continue
            }
            val routes = try {
                decryptRoutes(body)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                onRejected(index, "解密或解析失败")
                continue
            }
            if (routes.isEmpty()) {
                onRejected(index, "无有效线路")
                continue
            }
            // The index refers to the original list: if sources 0 and 1 are rejected and source 2
            // passes, the result carries index 2.
            return ConfigSourceSelection(index, routes)
        }
        return null
    }
}

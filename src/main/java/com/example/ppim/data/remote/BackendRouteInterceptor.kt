/*
 * Rewrites each request's scheme, host and port to the holder's `baseUrl`, keeping path and query,
 * after blocking for a route when none was cached at startup.
 */
package com.example.ppim.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp 拦截器：**同步**将请求的 scheme/host/端口重写为当前选中的线路。
 * 仅在「无磁盘缓存」时阻塞等待线路解析结束（见 [BackendRouteHolder.awaitReadyBlocking]）。
 */
class BackendRouteInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        BackendRouteHolder.awaitReadyBlocking()
        val request = chain.request()
        // If `baseUrl` does not parse as an `HttpUrl`, the request proceeds with its original URL.
        val base = BackendRouteHolder.baseUrl.toHttpUrlOrNull() ?: return chain.proceed(request)
        val rebuiltUrl = request.url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .build()
        return chain.proceed(request.newBuilder().url(rebuiltUrl).build())
    }
}

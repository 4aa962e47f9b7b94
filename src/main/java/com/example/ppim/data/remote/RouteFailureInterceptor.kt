/*
 * Reports the outcome of each REST attempt to RouteSwitchManager. Any response that arrives,
 * whatever its HTTP status, clears the failure streak. A connection IOException from a call that
 * was not cancelled adds one failure and is then rethrown.
 */
package com.example.ppim.data.remote

import com.example.ppim.util.L
import java.io.IOException
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 业务 REST 连接失败计数 Interceptor —— 线路切换的失败信号源。
 *
 * - 收到响应（任意 HTTP 状态）→ [RouteSwitchManager.onConnectionSuccess] 清零；
 * - 请求因连接问题失败（[IOException]、非取消）→ [RouteSwitchManager.onConnectionFailure] 计数。
 * 取消（[okhttp3.Call.isCanceled]）不计入；[StaleAuthSessionException] 原样抛出、不计入。
 *
 * 取消判断用 Interceptor 入参 chain 的 [Interceptor.Chain.call]。
 */
class RouteFailureInterceptor @Inject constructor(
    private val routeSwitch: RouteSwitchManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            val response = chain.proceed(chain.request())
            routeSwitch.onConnectionSuccess()
            response
        } catch (e: StaleAuthSessionException) {
            // StaleAuthSessionException is an IOException, so this clause must come before the
            // IOException one, or the exception would be counted as a route failure.
            throw e
        } catch (e: IOException) {
            val canceled = chain.call().isCanceled()
            val req = chain.request()
            L.d(
                "[RouteSwitch] REST failure ${if (canceled) "ignored_cancelled" else "counted"} " +
                    "method=${req.method} path=${req.url.encodedPath} " +
                    "error=${e.javaClass.simpleName}"
            )
            // Cancelled calls are logged but not counted, so user-aborted requests cannot push the
            // app toward a route switch.
            if (!canceled) {
                routeSwitch.onConnectionFailure()
            }
            // The error is rethrown so callers still see the failure after it is counted.
            throw e
        }
    }
}

/*
 * Adds device headers and a bearer token to each outgoing request, then inspects the response. Any
 * non-200 status is logged, recorded as a breadcrumb and shown as a toast. JSON bodies outside the
 * excluded paths are parsed for a business `code`. The session comes from an `AuthSessionSnapshot`
 * tagged on the request or, failing that, the account manager's current snapshot. On an
 * invalid-session code, the request's own user id, token and epoch are passed to
 * `emitLogoutEventIfSessionMatches`, not whatever session is current at response time.
 */
package com.example.ppim.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import com.example.ppim.util.LogRedact
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

/**
 * OkHttp 拦截器：对后端 REST API 注入认证与设备标识头部，对非 200 响应给出提示，并在检测到特定业务 code 时触发登出。
 */
class AuthInterceptor @Inject constructor(
    private val accountManager: AccountManager,
    private val context: Context
) : Interceptor {
    companion object {
        /**
         * Body codes that mark the session as invalid; any other non-zero code is only logged as a
         * warning.
         */
        private val SESSION_INVALID_CODES = setOf(101002, 101003, 101004)
        /**
         * These paths skip body inspection; a path matches on exact equality or a prefix followed
         * by "/", so "/ppim/auth/login/sms" is excluded but "/ppim/configs" is still checked.
         */
        private val EXCLUDE_PATHS = listOf("/ppim/auth/login", "/ppim/auth/register", "/ppim/config")
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val taggedSnapshot = request.tag(AuthSessionSnapshot::class.java)
        // A tagged snapshot pins the request to the session that built it; if that user/epoch is
        // no longer current, the request fails with `StaleAuthSessionException` before anything is
        // sent.
        if (taggedSnapshot != null &&
            !accountManager.isCurrentAccountEpoch(taggedSnapshot.userId, taggedSnapshot.epoch)
        ) {
            throw StaleAuthSessionException(taggedSnapshot.userId, taggedSnapshot.epoch)
        }
        // Untagged requests use the session current at send time; with no snapshot, no
        // Authorization header is added and `requestUserId` is 0, which later disables the logout
        // path.
        val snapshot = taggedSnapshot ?: accountManager.authSessionSnapshot
        val token = snapshot?.token
        val requestUserId = snapshot?.userId ?: 0

        val builder = request.newBuilder()

        // 每次请求注入当前设备标识
        builder.addHeader("X-Device-Id", DeviceUtils.getDeviceId(context))
        builder.addHeader("X-Device-Platform", "android")
        builder.addHeader("X-Device-Model", DeviceUtils.getDeviceModel())
        builder.addHeader("X-App-Version", DeviceUtils.getAppVersion())

        // `header()` replaces any existing Authorization value, unlike the `addHeader` calls
        // above, which append.
        if (!token.isNullOrEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }

        val t1 = System.nanoTime()
        val response = chain.proceed(builder.build())
        // Integer division truncates to whole milliseconds, e.g. 12_400_000 ns gives 12; the time
        // covers the entire remaining chain.
        val cost = (System.nanoTime() - t1) / 1_000_000
        val path = request.url.encodedPath

        L.d("HTTP: ${request.method} $path http=${response.code} ${cost}ms")

        // Every status other than exactly 200, including 204 or 304, takes this path; the toast is
        // posted to the main looper because interceptors run on OkHttp worker threads.
        if (response.code != 200) {
            val errMsg = "HTTP ${response.code} $path"
            L.e("AUTH: $errMsg")
            CrashManager.addBreadcrumb(
                category = Breadcrumb.Category.NETWORK,
                message = "HTTP ${response.code}",
                metadata = mapOf("path" to path)
            )
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
            }
        }

        val shouldCheckBody = EXCLUDE_PATHS.none { path == it || path.startsWith("$it/") || path.startsWith("$it?") }
        if (!shouldCheckBody) {
            return response
        }
        val contentType = response.body?.contentType()
        // Only a `json` subtype (e.g. "application/json; charset=utf-8") continues; other or
        // missing content types return the response with its stream unread.
        if (contentType?.subtype != "json") {
            return response
        }
        // `string()` consumes the one-shot body, so every path after this must return a rebuilt
        // response, including the parse-failure path.
        val bodyStr = response.body?.string() ?: return response
        try {
            val json = JSONObject(bodyStr)
            val code = json.optInt("code", 0)
            L.d("HTTP-RESP: $path code=$code body=${LogRedact.body(bodyStr)}")
            // `snapshot!!` cannot be null here, because `requestUserId > 0` only when a snapshot
            // existed.
            if (code in SESSION_INVALID_CODES && requestUserId > 0 && token != null) {
                L.d("AUTH: session invalid code=$code, triggering logout | requestUserId=$requestUserId")
                CrashManager.addBreadcrumb(
                    category = Breadcrumb.Category.NETWORK,
                    message = "登录会话失效",
                    metadata = mapOf("path" to path, "code" to code.toString(), "request_user_id" to requestUserId.toString())
                )
                accountManager.emitLogoutEventIfSessionMatches(
                    "登录已过期，请重新登录",
                    requestUserId,
                    token,
                    snapshot!!.epoch
                )
            } else if (code != 0) {
                val msg = json.optString("msg", "")
                if (msg.isNotEmpty()) {
                    L.w("AUTH: 业务错误 code=$code msg=$msg path=$path")
                }
            }
        } catch (e: Exception) {
            // 解析失败时仍返回已读取的响应体
        }
        // Rewraps the buffered text with the original content type, so downstream converters can
        // still read the body.
        return response.newBuilder().body(bodyStr.toResponseBody(contentType)).build()
    }
}

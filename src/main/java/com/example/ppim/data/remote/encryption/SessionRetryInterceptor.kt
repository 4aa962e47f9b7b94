/*
 * Runs encryption-eligible requests through a lazy session handshake and a single retry when the
 * server answers with code 101001. The flow checks the policy action, blocks on reinit if the
 * cipher is not ready, sends the request, peeks the JSON code, and on 101001 reinitialises the
 * session and sends the request once more. reinitMutex serialises every reinit, and
 * reinitGeneration records whether a new session was built after a request left.
 */
package com.example.ppim.data.remote.encryption

import android.content.Context
import com.example.ppim.BuildConfig
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * 业务层加密失败重试 + 首次会话惰性握手拦截器。
 *
 * 职责:
 *  1. **惰性握手**: OkHttp 拦截链执行时, 若 [SessionCipher.isReady]==false,
 *     同步触发 doReinit(), 等待完成再放行请求.
 *  2. **加密层错误码 101001 重试**: 当 response code==101001 时, 触发 cipher reinit,
 *     自动重试一次原请求.
 *
 * 重试策略:
 *  - 仅处理 [HttpEncryptionPolicy.action] 判定为 [HttpEncryptionAction.ENCRYPT] 的请求
 *  - reinit 并发去重: 第一个请求起 reinit, 其他请求 join 同一个 inFlight Deferred.
 */
@Singleton
class SessionRetryInterceptor @Inject constructor(
    private val cipher: SessionCipher,
    private val accountManager: AccountManager,
    private val dynamicRetrofitFactoryProvider: javax.inject.Provider<DynamicRetrofitFactory>,
    @ApplicationContext private val context: Context,
) : Interceptor {

    /** 串行化 reinit, 避免并发重复 reinit. */
    private val reinitMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Holds the running reinit; it is only read or written while reinitMutex is held.
     */
    @Volatile private var reinitInFlight: kotlinx.coroutines.Deferred<Unit>? = null
    /** 每次 reinit 成功后递增, 用于判断请求发出后会话是否已被重建. */
    @Volatile private var reinitGeneration = 0L

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!BuildConfig.ENCRYPTION_REQUIRED) return chain.proceed(chain.request())

        val originalRequest = chain.request()
        val path = originalRequest.url.encodedPath
        val contentType = originalRequest.body?.contentType()
        // Requests whose action is anything but ENCRYPT skip the handshake and the retry entirely.
        val action = HttpEncryptionPolicy.action(path, contentType)
        // 仅对需加密的请求应用 cipher-ready 预检 / 重试, 其余请求不触发 reinit
        if (action != HttpEncryptionAction.ENCRYPT) {
            return chain.proceed(chain.request())
        }

        // 拦截链触发的同步惰性握手: cipher 未 ready 时同步 reinit, 复用 inFlight Deferred
        // 去重多协程并发. 失败仍放行, 不改变正常链路.
        if (!cipher.isReady()) {
            // A failed handshake is only logged, and the request still goes out with the cipher
            // not ready.
            try {
                // 用 runBlocking 等 reinit 完成再放行 — 保证业务请求拿到 cipher ready 状态.
                kotlinx.coroutines.runBlocking {
                    reinitMutex.withLock {
                        val inFlight = reinitInFlight
                        if (inFlight != null && inFlight.isActive) {
                            inFlight.await()
                        } else if (!cipher.isReady()) {
                            val deferred = kotlinx.coroutines.GlobalScope.async {
                                doReinit()
                            }
                            reinitInFlight = deferred
                            try {
                                deferred.await()
                            } finally {
                                // Cleared in finally so that a failed reinit leaves no stale
                                // Deferred behind.
                                reinitInFlight = null
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                L.w(
                    "SessionRetryInterceptor: lazy reinit 失败 ${e.message}", e
                )
                // 不 throw, 继续放行请求
            }
        }

        // Snapshot taken before sending: if this request was sent at generation 3 and another
        // reinit raises it to 4, the 101001 branch below skips its own reinit and only retries.
        val sentGeneration = reinitGeneration
        val response = chain.proceed(chain.request())

        // 解析 response 看 code. 用 peekBody, 不消费 body —— 调用方后续还要用.
        val code = try {
            // Only the first 8192 bytes are peeked; a longer body may yield invalid JSON and be
            // returned untouched.
            val peeked = response.peekBody(8192L).string()
            // A body without a code field reads as 0, which never triggers a retry.
            JSONObject(peeked).optInt("code", 0)
        } catch (e: Exception) {
            return response // 非 JSON 或读取失败, 直接返回
        }

        // The retried response is returned as-is, so each request is retried at most once.
        if (code == 101001) {
            L.w(
                "SessionRetryInterceptor: 加密层错误 code=$code, 触发 reinit + 重试 path=$path"
            )
            try {
                kotlinx.coroutines.runBlocking {
                    reinitMutex.withLock {
                        val inFlight = reinitInFlight
                        if (inFlight != null && inFlight.isActive) {
                            inFlight.await()
                        } else if (reinitGeneration == sentGeneration) {
                            val deferred = kotlinx.coroutines.GlobalScope.async {
                                doReinit()
                            }
                            reinitInFlight = deferred
                            try {
                                deferred.await()
                            } finally {
                                reinitInFlight = null
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                L.e(
                    "SessionRetryInterceptor: reinit 失败 ${e.message}", e
                )
                // On reinit failure the original 101001 response is returned still open to the
                // caller.
                return response
            }
            // 重试原请求
            response.close()
            return chain.proceed(chain.request())
        }
        return response
    }

    /**
     * Requests a fresh session from the session API using the device id and installs it into the
     * cipher.
     */
    private suspend fun doReinit() {
        val api = dynamicRetrofitFactoryProvider.get().resolveSessionApi()
        val deviceId = DeviceUtils.getDeviceId(context)
        val resp = api.initSession(com.example.ppim.data.remote.dto.SessionInitRequest(deviceId))
        // On a non-zero code or missing data it throws, the cipher is left unconfigured and the
        // generation stays the same.
        if (resp.code != 0 || resp.data == null) {
            throw SecurityViolation.cipherInitFailed(
                "session-init code=${resp.code} msg=${resp.msg ?: ""}"
            )
        }
        val data = resp.data
        cipher.configure(data.session_id, data.session_key)
        // Incremented only after configure, so a changed generation always means a usable session.
        reinitGeneration++
        L.d(
            "SessionRetryInterceptor: reinit 成功 sid=${data.session_id}"
        )
    }
}

/*
 * Picks a working backend route and stores it in BackendRouteHolder. Candidate routes come from an
 * encrypted remote config. The list of source addresses is decrypted, each source is fetched
 * through ConfigSourceSelector, and the result is cached, with the last cached list used when that
 * fails. The candidates are then passed to BackendRouteProbeSelector together with an HTTP API
 * probe and a WebSocket probe, and the route it returns is written to the holder. Concurrent
 * resolve calls share one running Deferred, guarded by a mutex. Every request carries a
 * ProbeNetworkTiming tag, which the clients' event-listener factory picks up.
 */
package com.example.ppim.data.remote

import android.content.Context
import com.example.ppim.util.Constants
import com.example.ppim.util.L
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * BackendRouteResolver —— 按候选优先级串行探测,选中可用线路并写入 [BackendRouteHolder].
 *
 * **候选来源**:
 * - 远端 configurl:解密来源地址后拉取并解密线路列表,成功后缓存
 * - 拉取失败时回退到 `BackendRouteHolder.cachedRoutes` 缓存的线路
 *
 * **探测方式— 串行、逐条过 API + WS 校验** ([BackendRouteProbeSelector]):
 * 按候选优先级逐条探测;**第一条 API + WS 均可达的线路即终止后续所有探测**,
 * 并写入 [com.example.ppim.data.remote.BackendRouteHolder].
 * 单探测超时 [PROBE_TIMEOUT_MS].
 */
object BackendRouteResolver {
    /**
     * Used twice for each probe: as the OkHttp connect and read timeouts, and as the coroutine
     * bound in withTimeoutOrNull around each API or WS probe.
     */
    private const val PROBE_TIMEOUT_MS = 10_000L
    /**
     * Bounds connect, read and the whole call for config fetches, and is also passed to
     * ConfigSourceSelector as the per-source timeout.
     */
    private const val CONFIG_SOURCE_TIMEOUT_MS = 10_000L
    /**
     * Joined to the route's api base with a slash, so base B is probed at B/ppim/config.
     */
    private const val PROBE_PATH = "ppim/config"

    /** config 来源拉取用 client:短超时. */
    private val configClient: OkHttpClient by lazy {
        // Built on the first config fetch. Unlike probeClient it sets callTimeout, which caps the
        // entire call including reading the body.
        OkHttpClient.Builder()
            .connectTimeout(CONFIG_SOURCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(CONFIG_SOURCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(CONFIG_SOURCE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .eventListenerFactory(EventListener.Factory { call -> probeTimingEventListener(call) })
            .build()
    }

    /** 探测用 client:短超时. */
    private val probeClient: OkHttpClient by lazy {
        // Has no callTimeout; the bound on the whole probe comes from withTimeoutOrNull in
        // probeApi and probeWs.
        OkHttpClient.Builder()
            .connectTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .eventListenerFactory(EventListener.Factory { call -> probeTimingEventListener(call) })
            .build()
    }

    /**
     * Called by both clients' factories once per call. A request without a ProbeNetworkTiming tag
     * gets EventListener.NONE, so only tagged requests produce timing events, and every request
     * built in this object is tagged.
     */
    internal fun probeTimingEventListener(call: Call): EventListener {
        val timing = call.request().tag(ProbeNetworkTiming::class.java) ?: return EventListener.NONE
        return ProbeTimingEventListener(timing)
    }

    /**
     * 串行探测候选线路并选中可用的.
     *
     * 串行语义见 [doResolve]: 逐条探测,第一条可达即终止后续所有探测.
     *
     * **单次飞行(resolve-mutex)**:
     * 用 [resolveMutex] 临界区判定 [inFlight] 是否活动中,持锁时段极短(只判定并保存引用),
     * 释锁后并发调用 await 同一任务;任务结束后清空 [inFlight],允许下次重新触发.
     */
    suspend fun resolve(context: Context, exclude: Route? = null): Boolean {
        // Assigned in both branches inside the lock; withLock is inline, so the compiler accepts
        // this definite assignment.
        val job: kotlinx.coroutines.Deferred<Boolean>
        resolveMutex.withLock {
            val current = inFlight
            // A completed or cancelled Deferred is not active, so it is never reused. A caller
            // that joins a running job gets that job's result even if its own context or exclude
            // differ.
            if (current != null && current.isActive) {
                job = current
            } else {
                // Running in GlobalScope detaches the work from the caller. Cancelling one waiting
                // caller cancels only its await, while the shared job keeps running for the
                // others.
                val newJob = GlobalScope.async(Dispatchers.IO) {
                    doResolve(context, exclude)
                }
                inFlight = newJob
                job = newJob
            }
        }
        return try {
            job.await()
        } finally {
            // The identity check clears inFlight only if it still holds this job, so a newer job
            // started meanwhile by another caller is not dropped.
            resolveMutex.withLock {
                if (inFlight === job) {
                    inFlight = null
                }
            }
        }
    }

    private suspend fun doResolve(context: Context, exclude: Route?): Boolean {
        // With no candidates, nothing is probed and the holder keeps its current route.
        val candidates = candidateRoutes(context)
        if (candidates.isEmpty()) {
            L.w("")
            return false
        }
        val chosen = probeSequential(candidates, exclude)
        if (chosen == null) {
            // Empty when there is no exclude; otherwise only the scheme, host and port of its api
            // are shown.
            val skipped = exclude?.api?.let { safeNetworkTarget(it) } ?: ""
            L.w("[BackendRoute] 串行探测无可用线路(${candidates.size} 条, exclude=$skipped)")
            return false
        }
        // The holder is written only on success; every false return leaves the previous route in
        // place.
        BackendRouteHolder.update(context, chosen)
        L.d("[BackendRoute] 选定线路: api=${safeNetworkTarget(chosen.api)}${safeNetworkTarget(chosen.ws)}")
        return true
    }

    /**
     * 候选线路:优先拉取远端 configurl 并缓存结果;
     * 拉取/解密失败时回退到上次缓存的线路;配置缺失或均无结果时返回空列表.
     */
    private suspend fun candidateRoutes(context: Context): List<Route> {
        val configUrl = Constants.routeConfigUrl
        val configUrlKey = Constants.routeConfigUrlKey
        val routeConfigKey = Constants.routeConfigKey
        // All three settings must be non-empty; a null or empty one skips both the remote fetch
        // and the cache fallback.
        if (configUrl.isNullOrEmpty() || configUrlKey.isNullOrEmpty() || routeConfigKey.isNullOrEmpty()) {
            L.w("[BackendRoute] configURL 未配置(ROUTE_CONFIG_URL / ROUTE_CONFIG_URL_KEY / ROUTE_CONFIG_KEY 任一为空)")
            return emptyList()
        }
        val selection = fetchConfigRoutes(configUrl, configUrlKey, routeConfigKey)
        if (selection != null) {
            // The cache is replaced only after a successful fetch and decrypt. sourceIndex is
            // 0-based, so the first source is logged as 1.
            BackendRouteHolder.cacheRoutes(context, selection.routes)
            L.d("[BackendRoute] config 来源 ${selection.sourceIndex + 1} 校验成功,线路 ${selection.routes.size}")
            return selection.routes
        }
        // configurl 拉取/解密失败 → 回退到缓存的线路.
        val cached = BackendRouteHolder.cachedRoutes(context)
        // Reached only when the remote config failed, so the old cached list is used as-is.
        if (cached.isNotEmpty()) {
            L.w("${cached.size}")
            return cached
        }
        return emptyList()
    }

    /**
     * 拉取 **加密** routing-config 并解密展开 config 来源.
     *
     * - [configUrlCipher]:config 来源地址密文,由 [Constants.routeConfigUrl] 提供
     * - [urlKeyHex]:解密来源地址用的 key,由 [Constants.routeConfigUrlKey] 提供
     * - [apiKeyHex]:解密 routing-config 载荷用的 key,由 [Constants.routeConfigKey] 提供
     *
     * 按来源顺序逐个拉取,返回第一个完整校验成功的来源;地址解密失败或全部来源失败返回 null.
     */
    private suspend fun fetchConfigRoutes(
        configUrlCipher: String,
        urlKeyHex: String,
        apiKeyHex: String,
    ): ConfigSourceSelection? {
        val configSources = try {
            // If decrypting the address list throws, no source is fetched and null sends the
            // caller to the cache fallback.
            ConfigRouteCipher.decryptUrls(configUrlCipher, urlKeyHex)
        } catch (_: Exception) {
            L.w("")
            return null
        }
        // Receives the sources, the timeout, a fetch lambda, a payload-decrypt lambda and a
        // failure callback. It yields a selection carrying sourceIndex and routes, or null. The
        // fetch lambda looks up positions with indexOf, so duplicate addresses are all labelled
        // with the first position.
        val selection = ConfigSourceSelector.select(
            configSources,
            CONFIG_SOURCE_TIMEOUT_MS,
            { url: String, timeoutMs: Long ->
                fetchConfigSource(url, timeoutMs, configSources.indexOf(url), configSources.size)
            },
            { routingConfigCipher: String ->
                ConfigRouteCipher.decryptRoutes(routingConfigCipher, apiKeyHex)
            },
            { index: Int, reason: String ->
                val nextPriority = index + 1
                // index is the 0-based failed source. With 3 sources, a failure at index 1 logs
                // 2/3 and announces 3/3; at index 2, nextPriority 3 is not below 3, so the
                // all-failed suffix is used.
                val suffix = if (nextPriority < configSources.size) {
                    "，继续探测来源 ${index + 2}/${configSources.size}"
                } else {
                    "，所有 config 来源均已失败"
                }
                L.w("[BackendRoute] config 来源 $nextPriority/${configSources.size}$reason$suffix")
            },
        )
        if (selection != null) {
            L.d("[BackendRoute] config 来源 ${selection.sourceIndex + 1}/${configSources.size} 完整校验成功，停止探测后续来源")
        } else {
            L.w("[BackendRoute] config 来源探测结束：${configSources.size}/${configSources.size}")
        }
        return selection
    }

    /**
     * Turns OkHttp's async enqueue into a suspend call. Any HTTP response, non-2xx included,
     * resumes with its status code and body text and is left for the caller to judge. A
     * request-build error or an I/O failure resumes with an exception.
     */
    internal suspend fun fetchConfigSource(
        url: String,
        timeoutMs: Long,
        sourceIndex: Int,
        sourceCount: Int,
    ): ConfigFetchResult = suspendCancellableCoroutine { continuation ->
        val timing = ProbeNetworkTiming("config ${sourceIndex + 1}/$sourceCount", url)
        timing.logStart()

        // An address OkHttp cannot parse makes the builder throw. The timing is finished and the
        // exception is resumed before any call is made.
        val request = try {
            Request.Builder()
                .url(url)
                .get()
                .header("Cache-Control", "no-cache")
                .tag(ProbeNetworkTiming::class.java, timing)
                .build()
        } catch (e: Exception) {
            timing.finish("${e.javaClass.simpleName})")
            continuation.resumeWithException(e)
            return@suspendCancellableCoroutine
        }

        val call = configClient.newCall(request).apply {
            // This per-call timeout replaces the client's callTimeout with the caller's timeoutMs.
            timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        }
        // On coroutine cancellation the timing records the timeout value when the cause is a
        // timeout, and the call is cancelled. The callbacks' isActive checks then skip resuming.
        continuation.invokeOnCancellation { cause ->
            val status = if (cause is kotlinx.coroutines.TimeoutCancellationException) {
                "$timeoutMs"
            } else {
                ""
            }
            timing.finish(status)
            call.cancel()
        }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                timing.finish("${e.javaClass.simpleName})")
                // The isActive guard prevents resuming a continuation that was already cancelled.
                if (continuation.isActive) continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even if reading the body throws. A response without
                    // a body yields a null body text.
                    val result = response.use {
                        ConfigFetchResult(it.code, it.body?.string())
                    }
                    timing.finish("HTTP ${result.statusCode}")
                    if (continuation.isActive) continuation.resume(result)
                } catch (e: Exception) {
                    timing.finish("${e.javaClass.simpleName})")
                    if (continuation.isActive) continuation.resumeWithException(e)
                }
            }
        })
    }

    /**
     * 串行逐条探测候选线路,返回第一条 API + WS 均可达的线路;无可用返回 null.
     *
     * 每条线路 API/WS 失败时打印失败原因与下一条衔接(复用 [logRouteContinuation]).
     */
    private suspend fun probeSequential(
        routes: List<Route>,
        exclude: Route?,
    ): Route? {
        // This only logs; the actual skipping happens in the selector, which receives exclude.
        // Matching relies on Route equality, as indexOf does.
        if (exclude != null) {
            val i = routes.indexOf(exclude)
            if (i >= 0) {
                L.d("[BackendRoute] 线路 ${i + 1}/${routes.size} 为当前失败线路，按规则跳过")
            }
        }
        // The selector gets separate API and WS lambdas; each returns whether that half of the
        // route passed.
        val probed = BackendRouteProbeSelector.select(
            routes,
            exclude,
            { route: Route ->
                val i = routes.indexOf(route)
                val ok = probeApi(route, i, routes.size)
                if (!ok) logRouteContinuation(i, routes, exclude, "")
                ok
            },
            { route: Route ->
                val i = routes.indexOf(route)
                val ok = probeWs(route, i, routes.size)
                if (!ok) logRouteContinuation(i, routes, exclude, "")
                ok
            },
        )
        if (probed != null) {
            val i = routes.indexOf(probed)
            L.d("[BackendRoute] 线路 ${i + 1}/${routes.size} API+WS 均可达，选中并停止后续探测")
            return probed
        }
        // Counts every route except those equal to exclude, or all routes when exclude is null.
        // For example, 4 routes that include the excluded one give 3.
        val skipped = routes.count { exclude == null || it != exclude }
        L.w("$skipped 条候选均不可用")
        return probed
    }

    /**
     * 某条线路 API/WS 任一失败时,打印衔接下一条的过渡日志.
     * failedIndex 为 0-based;下一条编号跳过 exclude.
     */
    internal fun logRouteContinuation(
        failedIndex: Int,
        routes: List<Route>,
        exclude: Route?,
        reason: String,
    ) {
        val currentNo = failedIndex + 1
        // Scans forward from the route after the failed one for the first route not equal to
        // exclude. With 3 routes, failedIndex 0 and exclude at index 1, the scan finds index 2 and
        // shows 3/3. With failedIndex 2 the range is empty and the no-more-routes suffix is used.
        val nextIndex = ((failedIndex + 1) until routes.size).firstOrNull { i ->
            exclude == null || routes[i] != exclude
        }
        val suffix = nextIndex?.let { "${it + 1}/${routes.size}" } ?: "，已无后续线路"
        L.w("[BackendRoute] 线路 $currentNo/${routes.size} $reason$suffix")
    }

    /** API 可达:GET `{api}/ppim/config`,HTTP 2xx 且业务 `code == 0`. */
    internal suspend fun probeApi(route: Route, routeIndex: Int, routeCount: Int): Boolean {
        val url = route.api.trimEnd(*charArrayOf()) + "/$PROBE_PATH"
        val timing = ProbeNetworkTiming("${routeIndex + 1}/$routeCount API", url)
        timing.logStart()
        return try {
            // On timeout, withTimeoutOrNull cancels the inner block and yields null, which the run
            // branch turns into false. The call is cancelled through invokeOnCancellation.
            withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    val request = Request.Builder().url(url).get()
                        .header("Cache-Control", "no-cache")
                        .tag(ProbeNetworkTiming::class.java, timing)
                        .build()
                    val call = probeClient.newCall(request)
                    cont.invokeOnCancellation { call.cancel() }
                    call.enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            timing.finish("${e.javaClass.simpleName})")
                            if (cont.isActive) cont.resume(false)
                        }
                        override fun onResponse(call: Call, response: Response) {
                            // ok becomes true only for HTTP 2xx with a JSON body whose code is 0.
                            // A missing code reads as -1, and a body that fails to parse makes
                            // runCatching return false.
                            var ok = false
                            var code = -1
                            val status = response.code
                            response.use {
                                if (it.isSuccessful) {
                                    ok = runCatching {
                                        val body = it.body?.string().orEmpty()
                                        code = JSONObject(body).optInt("code", -1)
                                        code == 0
                                    }.getOrDefault(false)
                                }
                            }
                            timing.finish("HTTP $status,code=$code$ok")
                            if (cont.isActive) cont.resume(ok)
                        }
                    })
                }
            } ?: run {
                timing.finish("")
                false
            }
        } catch (e: CancellationException) {
            timing.finish("")
            throw e
        }
    }

    /** WS 可达:握手成功或收到任何 HTTP 应答即视为可达;异常/超时=不可达. */
    internal suspend fun probeWs(route: Route, routeIndex: Int, routeCount: Int): Boolean {
        val url = route.ws.trimEnd(*charArrayOf()) + "/ppim/ws"
        val timing = ProbeNetworkTiming("${routeIndex + 1}/$routeCount", url)
        timing.logStart()
        return try {
            withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    val req = Request.Builder().url(url)
                        .tag(ProbeNetworkTiming::class.java, timing)
                        .build()
                    val ws = probeClient.newWebSocket(req, object : WebSocketListener() {
                        // onOpen means the 101 handshake succeeded. The socket is closed with
                        // normal code 1000 straight away, since only reachability is needed.
                        override fun onOpen(webSocket: WebSocket, response: Response) {
                            timing.finish("WebSocket 101,可达=true")
                            webSocket.close(1000, null)
                            if (cont.isActive) cont.resume(true)
                        }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // 收到任何 HTTP 应答(含非 101 拒绝)即视为网络可达
                            val reachable = response != null
                            if (reachable) timing.markHttpResponseReachable()
                            timing.finish(
                                response?.let { "HTTP ${it.code}" }
                                    ?: "${t.javaClass.simpleName}),可达=false",
                            )
                            if (cont.isActive) cont.resume(reachable)
                        }
                    })
                    // On a timeout or external cancellation the socket is cancelled, so no
                    // listener callback resumes afterwards.
                    cont.invokeOnCancellation { ws.cancel() }
                }
            } ?: run {
                timing.finish("")
                false
            }
        } catch (e: CancellationException) {
            timing.finish("")
            throw e
        }
    }

    /**
     * Guards only the read and swap of inFlight; probing runs outside the lock.
     */
    private val resolveMutex = Mutex()

    /** 进行中的探测任务(结束后清空,允许下次重新触发). 仅 [resolve] 内读写. */
    @Volatile
    private var inFlight: kotlinx.coroutines.Deferred<Boolean>? = null
}

/** 仅保留 scheme://host[:port]（默认端口省略），用于安全展示目标地址；无法解析时返回占位文本 */
fun safeNetworkTarget(rawUrl: String): String {
    // The scheme is the lowercased text before the first "://". Input without "://" gives an empty
    // scheme and falls to the placeholder.
    var value = rawUrl.trim()
    val scheme = value.substringBefore("://", "").lowercase(Locale.ROOT)
    // ws and wss are rewritten to http and https because HttpUrl parses only those two. The
    // original scheme is still used in the output.
    when (scheme) {
        "http", "https" -> Unit
        // ws/wss 换成 http/https 以便 HttpUrl 解析
        "ws" -> value = "http://" + value.substringAfter("://")
        "wss" -> value = "https://" + value.substringAfter("://")
        else -> return "(无效地址)"
    }
    // Text that still fails to parse returns the same placeholder as an unknown scheme.
    val url = value.toHttpUrlOrNull() ?: return "(无效地址)"
    val isDefaultPort =
        ((scheme == "https" || scheme == "wss") && url.port == 443) ||
            ((scheme == "http" || scheme == "ws") && url.port == 80)
    return scheme + "://" + url.host + (if (isDefaultPort) "" else ":" + url.port)
}

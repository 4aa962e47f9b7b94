/*
 * Keeps the selected backend route in memory and persists it, plus a list of known routes, in one
 * private SharedPreferences file. `init` loads the cached route and records whether one existed.
 * If none existed, `awaitReady` and `awaitReadyBlocking` wait on `readySignal` until
 * `markResolved` is called. `init` must run first: `hadCache` starts false, so without it every
 * wait lasts until resolution ends. `update` swaps the route, writes it to disk and fires
 * `onRouteSwitched` only when it differs.
 */
package com.example.ppim.data.remote

import android.content.Context
import android.content.SharedPreferences
import com.example.ppim.util.Constants
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * 后端线路持有者（进程内单例，纯同步读取）。
 *
 * 冷启动策略：
 *  - init(context) 同步加载磁盘缓存的“上次成功的最终线路”。
 *  - 缓存存在 → 网络层直接用缓存，**不阻塞、不等待自动切换结果**。
 *  - 缓存为空 → 等待方挂起/阻塞，直到 markResolved() 标记本次线路解析结束。
 */
object BackendRouteHolder {
    private val gson = Gson()

    /**
     * Volatile so a route written by the resolving thread is seen by interceptor threads without
     * locking.
     */
    @Volatile private var _route: Route? = null

    /** 是否在 init 时即有磁盘缓存线路（true → 不阻塞，实时依赖缓存）。 */
    @Volatile private var hadCache: Boolean = false

    /**
     * 本次线路解析结束（成功或失败）的信号。
     * 仅「无缓存首次启动」在 awaitReady 中等待本条；其余永不阻塞。
     */
    internal val readySignal = CompletableDeferred<Unit>()

    /** 线路切换监听器：当当前路由被替换时通知外部。 */
    @Volatile var onRouteSwitched: (() -> Unit)? = null

    fun currentRoute(): Route? = _route

    /** HTTP/通用 baseUrl：当前线路的 api；为空时回退配置默认值。 */
    val baseUrl: String
        get() = _route?.api?.takeIf { it.isNotBlank() } ?: Constants.backendBaseUrlFallback

    /**
     * Unlike `baseUrl`, these fall back to an empty string, which `awaitReady` reports as
     * unavailable.
     */
    val apiBaseUrl: String get() = _route?.apiBaseUrl ?: ""
    val wsBaseUrl: String get() = _route?.wsBaseUrl ?: ""

    /**
     * 启动时同步读取磁盘缓存线路。
     */
    fun init(context: Context) {
        _route = cachedRoute(context)
        // `hadCache` is set only here; later `update` calls leave it unchanged, and after the
        // signal completes the waits return at once anyway.
        hadCache = _route != null
    }

    // ── 两阶段就绪：无磁盘缓存时的短阻塞 ──────────────────────────────────

    /**
     * 标记本次线路解析结束（成功或失败均调用）。
     */
    fun markResolved() {
        // The signal is never reset, so repeated calls are harmless and once it is complete no
        // later wait blocks.
        if (!readySignal.isCompleted) readySignal.complete(Unit)
    }

    /**
     * 有磁盘缓存 → 立即返回（绝不阻塞）。
     * 无缓存 → 同步阻塞等待 readySignal 被 markResolved() 标记完成。
     */
    fun awaitReadyBlocking() {
        if (hadCache || readySignal.isCompleted) return
        // `runBlocking` holds the calling thread, such as an OkHttp worker, until `markResolved`
        // runs; no timeout is applied.
        runBlocking { readySignal.await() }
    }

    /**
     * 有磁盘缓存 → 立即返回。
     * 无缓存 → 挂起等待 readySignal 被标记完成（成功或失败均继续）。
     * 返回当前 apiBaseUrl 是否可用。
     */
    suspend fun awaitReady(): Boolean {
        if (!hadCache && !readySignal.isCompleted) readySignal.await()
        // Returns false when resolution ended without a usable route, but it still returns rather
        // than waiting further.
        return apiBaseUrl.isNotBlank()
    }

    /** 更新内存线路并持久化；线路变化时通知监听器。 */
    fun update(context: Context, route: Route) {
        // The comparison is taken before assignment; the route is persisted even when unchanged,
        // but the listener fires only on change.
        val changed = route != _route
        _route = route
        // `apply()` writes asynchronously, so the in-memory value is visible before the disk write
        // finishes.
        prefs(context).edit().putString(KEY_SELECTED_ROUTE, gson.toJson(route)).apply()
        if (changed) {
            onRouteSwitched?.invoke()
        }
    }

    /** 读取磁盘缓存的上次成功线路。 */
    fun cachedRoute(context: Context): Route? {
        val json = prefs(context).getString(KEY_SELECTED_ROUTE, null) ?: return null
        // Malformed JSON, or a stored route with blank api or ws, yields null, so startup behaves
        // as if nothing was cached.
        return runCatching { gson.fromJson(json, Route::class.java) }
            .getOrNull()?.takeIf { it.api.isNotBlank() && it.ws.isNotBlank() }
    }

    // ── 缓存的服务器列表（放在同一个 prefs 中）──

    fun cachedRoutes(context: Context): List<Route> {
        val json = prefs(context).getString(KEY_CACHED_ROUTES, null) ?: return emptyList()
        // A parse failure returns an empty list instead of throwing.
        return runCatching { gson.fromJson(json, Array<Route>::class.java).toList() }.getOrNull() ?: emptyList()
    }

    fun cacheRoutes(context: Context, routes: List<Route>) {
        prefs(context).edit().putString(KEY_CACHED_ROUTES, gson.toJson(routes)).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pp_backend_route", Context.MODE_PRIVATE)

    private const val KEY_CACHED_ROUTES = "cached_routes_v2"
    private const val KEY_SELECTED_ROUTE = "selected_route_v2"
}

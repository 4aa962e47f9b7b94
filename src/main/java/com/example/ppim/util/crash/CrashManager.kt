/*
 * Installs a process-wide handler that turns uncaught exceptions into reports saved to disk, and
 * keeps breadcrumbs, a key-value user context and non-fatal reports that are also forwarded to
 * registered plugins. initialize must run first: it creates the store and uploader that every
 * later save, flush and upload call uses, keeps the previous handler, and loads the newest pending
 * uncaught report into lastCrashReport. Breadcrumbs live in a bounded in-memory list that is
 * written to the store every 30 seconds, on backgrounding, on memory pressure and during a crash.
 * The user context is guarded by a single lock, and each update is persisted.
 */
package com.example.ppim.util.crash

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ppim.util.L
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess

/**
 * CrashManager — 完全自建的崩溃管理器。
 *
 * 功能:
 *   1. 全局异常捕获 (Thread.setDefaultUncaughtExceptionHandler)
 *   2. 结构化崩溃报告 (CrashReport: 堆栈 + 设备 + 面包屑 + 用户上下文)
 *   3. 面包屑系统 (内存环形缓冲 + 定期刷盘，Crash 时保留完整操作轨迹)
 *   4. 非致命异常记录 (可配置上报，用于监控非崩溃异常)
 *   5. 磁盘持久化 (崩溃报告/面包屑/用户上下文全部持久化，重启不丢失)
 *   6. 可扩展插件 (CrashReporterPlugin 接口)
 *   7. 上传队列 (待上传报告队列)
 */
object CrashManager {

    /**
     * Cap on in-memory breadcrumbs; adding the 201st drops the oldest, so the list keeps the last
     * 200.
     */
    private const val MAX_BREADCRUMBS = 200
    private const val BREADCRUMB_FLUSH_INTERVAL_MS = 30_000L

    private var appContext: Context? = null
    private lateinit var store: CrashReportStore
    private lateinit var uploader: CrashReportUploader

    private val plugins = CopyOnWriteArrayList<CrashReporterPlugin>()
    private val breadcrumbs = CopyOnWriteArrayList<Breadcrumb>()
    /**
     * Guarded by contextLock; readers take a copy under the lock instead of handing out the live
     * map.
     */
    @Volatile private var userContext = mutableMapOf<String, String>()
    private val contextLock = Any()

    var lastCrashReport: CrashReport? = null
        private set

    val didCrashOnLastLaunch: Boolean get() = lastCrashReport != null
    val launchTimestamp = System.currentTimeMillis()

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var isInitialized = false
    private val flushHandler = Handler(Looper.getMainLooper())
    private val flushRunnable = Runnable { flushBreadcrumbsToDisk() }

    // ── 初始化 ──

    fun initialize(application: Application, vararg plugins: CrashReporterPlugin) {
        // A second call returns at once, so plugins passed to it are ignored and the handler is
        // not chained twice.
        if (isInitialized) return
        isInitialized = true
        // Set before plugins are registered, because registerPlugin returns silently while
        // appContext is null.
        appContext = application.applicationContext
        store = CrashReportStore(application.applicationContext)
        uploader = CrashReportUploader(store)

        // 注册插件
        plugins.forEach { registerPlugin(it) }

        // Hook 全局未捕获异常
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler, saved just above, is called after our report is written, so system
        // or other handlers still run.
        Thread.setDefaultUncaughtExceptionHandler(::handleUncaughtException)

        // 检查上次是否有未上传的 crash
        checkPendingCrashReports()

        // 启动面包屑定期刷盘
        scheduleBreadcrumbFlush()

        // 观察前后台状态变化
        observeAppLifecycle(application)

        // 采集基础设备信息
        updateContext("app_version", AppSnapshot.capture().versionName)
        updateContext("device_model", DeviceSnapshot.capture().model)

        // The pair is the report count and the storage size, printed in MB with two decimals, e.g.
        // 1.50.
        val (count, size) = store.storageStats()
        L.d("CrashManager: Initialized | reports: $count (${String.format("%.2f", size)} MB)")
        if (didCrashOnLastLaunch) L.e("CrashManager: ⚠️ Last crash detected: ${lastCrashReport?.reason}")
    }

    // ── 用户上下文 ──

    fun setUserId(userId: String) { updateContext("user_id", userId); plugins.forEach { it.setUserId(userId) } }

    fun updateContext(key: String, value: String) {
        // The map change and the disk write take the lock separately; persistContext writes a
        // snapshot of whatever the map holds at that moment.
        synchronized(contextLock) { userContext[key] = value }; persistContext()
        plugins.forEach { it.setCustomValue(key, value) }
    }

    /**
     * This bulk form only updates and persists the map; plugins are not given these pairs here.
     */
    fun updateContext(pairs: Map<String, String>) {
        synchronized(contextLock) { userContext.putAll(pairs) }; persistContext()
    }

    private fun persistContext() {
        // Copies and writes under the lock so writes reach the store in update order.
        synchronized(contextLock) { store.saveUserContext(userContext.toMap()) }
    }

    // ── 面包屑 ──

    fun addBreadcrumb(category: Breadcrumb.Category, message: String, metadata: Map<String, String>? = null) {
        val crumb = Breadcrumb(category = category, message = message, metadata = metadata)
        breadcrumbs.add(crumb)
        // Trims from the head, so the oldest crumbs go first; the loop also covers concurrent adds
        // that push the size past the cap.
        while (breadcrumbs.size > MAX_BREADCRUMBS) { breadcrumbs.removeFirstOrNull() }
        plugins.forEach { it.addBreadcrumb(crumb) }
    }

    fun currentBreadcrumbs(): List<Breadcrumb> = breadcrumbs.toList()

    // ── 非致命异常 ──

    fun recordNonFatal(error: Throwable, context: Map<String, String>? = null) {
        // The report carries a snapshot of breadcrumbs and user context taken at this moment, not
        // the live collections.
        val report = CrashReport.nonFatal(error, context, currentBreadcrumbs(),
            synchronized(contextLock) { userContext.toMap() })
        store.save(report)
        plugins.forEach { it.recordNonFatal(error, context) }
        L.d("CrashManager: Recorded non-fatal: ${error.javaClass.simpleName}: ${error.message}")
    }

    // ── 插件注册 ──

    fun registerPlugin(plugin: CrashReporterPlugin) {
        // Before initialize there is no context, so the plugin is neither initialized nor added.
        val ctx = appContext ?: return
        plugin.initialize(ctx)
        plugins.add(plugin)
        // 将当前用户上下文同步给新插件
        val ctxCopy = synchronized(contextLock) { userContext.toMap() }
        // Replays the current context so a late plugin sees the same user id and custom values as
        // earlier ones.
        ctxCopy["user_id"]?.let { plugin.setUserId(it) }
        ctxCopy.forEach { (k, v) -> plugin.setCustomValue(k, v) }
        L.d("CrashManager: Registered plugin: ${plugin.name}")
    }

    // ── 上传 ──

    suspend fun uploadPendingReports() { uploader.uploadAll() }
    fun configureUploader(url: String, tokenProvider: (() -> String?)? = null) {
        uploader.uploadUrl = url
        uploader.tokenProvider = tokenProvider
    }

    // ── 崩溃捕获 ──

    private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        // Everything here is best effort: any Exception is swallowed so the finally block always
        // hands the crash on.
        try {
            L.e("CRASH: Uncaught exception in [${thread.name}]: ${throwable.message}")
            addBreadcrumb(Breadcrumb.Category.ERROR, "FATAL: ${throwable.javaClass.simpleName}: ${throwable.message}")

            val report = CrashReport.fromUncaughtException(thread, throwable, currentBreadcrumbs(),
                synchronized(contextLock) { userContext.toMap() })
            // Saved and followed by a breadcrumb flush before the process dies, so the next launch
            // can find the report.
            store.saveEmergency(report)
            flushBreadcrumbsToDisk()
        } catch (e: Exception) { /* 保底 */ }
        finally { defaultHandler?.uncaughtException(thread, throwable) ?: run {
            Process.killProcess(Process.myPid()); exitProcess(1)
        } }
    }

    private fun checkPendingCrashReports() {
        val pending = store.pendingReports()
        if (pending.isNotEmpty()) {
            // Non-fatal reports are ignored; of the uncaught ones the latest timestamp wins, e.g.
            // 1000 and 2000 give the report at 2000, and none gives null.
            lastCrashReport = pending.map { it.second }.filter { it.crashType == CrashType.UNCAUGHT_EXCEPTION }.maxByOrNull { it.timestamp }
        }
    }

    private fun scheduleBreadcrumbFlush() {
        // 刷盘后重新排期，形成周期任务
        flushHandler.postDelayed(object : Runnable {
            // Reposts itself after each flush, so the first flush happens 30 seconds after
            // initialize and then every 30 seconds on the main thread.
            override fun run() { flushBreadcrumbsToDisk(); flushHandler.postDelayed(this, BREADCRUMB_FLUSH_INTERVAL_MS) }
        }, BREADCRUMB_FLUSH_INTERVAL_MS)
    }

    fun flushBreadcrumbsToDisk() {
        store.saveBreadcrumbs(currentBreadcrumbs())
    }

    private fun observeAppLifecycle(application: Application) {
        // Posted to the main looper because lifecycle observers must be added on the main thread.
        Handler(Looper.getMainLooper()).post {
            androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) { addBreadcrumb(Breadcrumb.Category.LIFECYCLE, "App 进入前台") }
                // Flushes on going to the background, since a backgrounded process may be killed
                // without any crash callback.
                override fun onStop(owner: LifecycleOwner) { addBreadcrumb(Breadcrumb.Category.LIFECYCLE, "App 进入后台"); flushBreadcrumbsToDisk() }
            })
        }
        // 内存警告
        application.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Only levels at or above UI_HIDDEN are recorded; lighter trim signals add no
                // breadcrumb.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    val snap = DeviceSnapshot.capture()
                    addBreadcrumb(Breadcrumb.Category.LIFECYCLE, "内存紧张", mapOf("level" to level.toString(), "available_mb" to snap.availableMemoryMB.toString()))
                    flushBreadcrumbsToDisk()
                }
            }
            override fun onLowMemory() { addBreadcrumb(Breadcrumb.Category.LIFECYCLE, "低内存警告"); flushBreadcrumbsToDisk() }
            override fun onConfigurationChanged(newConfig: Configuration) {}
        })
    }
}

/*
 * Forwards user ids, allowlisted custom values and non-fatal exceptions to the Bugly SDK after
 * initialize has stored the application context and started the SDK, with the environment used as
 * its channel. An AtomicBoolean gate lets deactivate silence later calls in this process. Each
 * reporting call runs through safely, so an SDK error becomes a warning log instead of
 * propagating.
 */
package com.example.ppim.util.crash

import android.content.Context
import android.os.Build
import com.example.ppim.util.L
import com.tencent.bugly.crashreport.CrashReport
import java.util.concurrent.atomic.AtomicBoolean

class BuglyCrashReporter(
    private val appId: String,
    private val debug: Boolean,
    private val environment: String
) : CrashReporterPlugin {

    override val name: String = "Bugly"

    private lateinit var appContext: Context
    /**
     * Starts as true, so calls pass until deactivate flips it, and no method sets it back.
     */
    private val active = AtomicBoolean(true)

    override fun initialize(context: Context) {
        appContext = context.applicationContext
        val strategy = CrashReport.UserStrategy(appContext).apply {
            setUploadProcess(true)
            setAppChannel(environment)
            setBuglyLogUpload(false)
            setDeviceModel(Build.MODEL)
        }
        CrashReport.initCrashReport(appContext, appId, debug, strategy)
    }

    override fun setUserId(userId: String) {
        if (!active.get()) return
        safely("设置用户标识") {
            CrashReport.setUserId(BuglyDataPolicy.normalizeUserId(userId))
        }
    }

    override fun setCustomValue(key: String, value: String) {
        // Keys outside BuglyDataPolicy's allowlist are dropped without any log.
        if (!active.get() || !BuglyDataPolicy.allowsCustomKey(key)) return
        safely("设置自定义字段") {
            // appContext is read inside safely, so a call made before initialize is caught and
            // logged rather than thrown.
            CrashReport.putUserData(appContext, key, value)
        }
    }

    override fun recordNonFatal(error: Throwable, context: Map<String, String>?) {
        if (!active.get()) return
        safely("上报非致命异常") {
            CrashReport.postCatchedException(error)
        }
    }

    override fun addBreadcrumb(breadcrumb: Breadcrumb) = Unit

    /** 数据采集关闭后只作用于当前进程，禁用持久化由 BuglyDiagnosticsPreference 负责。 */
    fun deactivate() {
        active.set(false)
    }

    private inline fun safely(operation: String, block: () -> Unit) {
        try {
            block()
        } catch (error: Throwable) {
            L.w("Bugly: $operation 失败 (${error.javaClass.simpleName})")
        }
    }
}

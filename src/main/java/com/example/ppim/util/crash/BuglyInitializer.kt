/*
 * Connects Bugly crash reporting to privacy consent and a user diagnostics preference. It builds a
 * runtime config and an operations object that either registers a reporter or closes the SDK, then
 * hands both to a coordinator that serializes those calls. A diagnostics controller built on the
 * same coordinator handles preference changes. initializeIfConsented checks the build config,
 * consent and preference before asking the coordinator, which allows one start attempt per
 * process.
 */
package com.example.ppim.util.crash

import com.example.ppim.BuildConfig
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.util.L
import com.tencent.bugly.crashreport.CrashReport
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow

/**
 * Bugly SDK 初始化与本地诊断上报收口。
 */
@Singleton
class BuglyInitializer @Inject constructor(
    private val privacyConsentManager: PrivacyConsentManager,
    private val accountManager: AccountManager,
    private val diagnosticsPreference: BuglyDiagnosticsPreference
) {
    /**
     * Exposes the preference's own StateFlow object rather than keeping a separate state.
     */
    val diagnosticsEnabled: StateFlow<Boolean> = diagnosticsPreference.enabled

    /**
     * canInitialize is true only when BUGLY_ENABLED is set and the trimmed app ID is not empty.
     */
    private val config = BuglyRuntimeConfig(
        enabled = BuildConfig.BUGLY_ENABLED,
        appId = "YOUR_BUGLY_APP_ID"
    )
    /**
     * Assigned only inside operations.initialize, so it stays null if initialization never ran.
     */
    private var reporter: BuglyCrashReporter? = null
    /**
     * The coordinator wraps each callback in runCatching, so an exception thrown here counts as a
     * false result.
     */
    private val operations = object : BuglySdkOperations {
        override fun initialize(appId: String, debug: Boolean): Boolean {
            // A null current user ID is passed as an empty string.
            CrashManager.setUserId(accountManager.getCurrentUserId()?.toString().orEmpty())
            CrashManager.updateContext("environment", "Release")
            val createdReporter = BuglyCrashReporter(
                appId = appId,
                debug = debug,
                environment = "Release"
            )
            CrashManager.registerPlugin(createdReporter)
            reporter = createdReporter
            L.d("Bugly: 初始化完成")
            return true
        }

        override fun disable(): Boolean {
            // Deactivates the reporter before closing the SDK; when reporter is null, only
            // closeBugly runs.
            reporter?.deactivate()

            // A thrown closeBugly yields false, so the coordinator keeps treating the SDK as
            // possibly running.
            return runCatching {
                CrashReport.closeBugly()
                true
            }
                .onSuccess {
                    L.d("Bugly: 已关闭本进程异常诊断上报")
                }
                .onFailure {
                    L.w("Bugly: 关闭失败 (${it::class.java.simpleName})")
                }
                .getOrDefault(false)
        }
    }

    /**
     * Consent and preference are passed as function references, so they are re-read on every
     * coordinator call.
     */
    private val coordinator = BuglyStartupCoordinator(
        config = config,
        hasConsent = privacyConsentManager::isAccepted,
        isDiagnosticsEnabled = diagnosticsPreference::isEnabled,
        operations = operations
    )
    private val diagnosticsController = BuglyDiagnosticsController(
        available = config.canInitialize,
        persist = diagnosticsPreference::setEnabled,
        coordinator = coordinator
    )
    val isDiagnosticsControlAvailable = config.canInitialize

    /**
     * 在隐私同意后初始化。
     */
    fun initializeIfConsented(): Boolean {
        if (!config.canInitialize) {
            L.d("Bugly: 构建未配置，跳过初始化")
            return false
        }
        if (!privacyConsentManager.isAccepted()) {
            L.d("Bugly: 隐私协议未同意，跳过初始化")
            return false
        }
        if (!diagnosticsPreference.isEnabled()) {
            L.d("Bugly: 用户已关闭异常诊断上报，跳过初始化")
            return false
        }
        // debug is always false on this path.
        val initialized = coordinator.initializeIfAllowed(debug = false)
        if (!initialized) {
            // A failed attempt leaves the coordinator's attempted flag set, so every later call in
            // this process also ends here.
            L.w("Bugly: 初始化失败，本进程不再重试")
        }
        return initialized
    }

    /**
     * 保存用户偏好；关闭时同步停止或取消初始化。
     */
    fun setDiagnosticsEnabled(enabled: Boolean): BuglyDiagnosticsChangeResult {
        // Fully delegated, so availability, persistence and stopping are handled by the
        // controller.
        return diagnosticsController.setEnabled(enabled)
    }
}

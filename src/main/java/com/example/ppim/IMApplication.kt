/*
 * Starts the app in its main process only: onCreate returns early in any other process, sets up
 * logging and the backend route holder, then asks a consent gate to start the privacy-protected
 * services. Those services (crash reporting, file managers, notification channels, third-party SDK
 * initializers and the process lifecycle observer) start only when the gate's consent check
 * passes. startPostConsentServices is public, so it can be called again after onCreate. Backend
 * route resolution runs on an IO coroutine, and the device token upload follows it.
 */
package com.example.ppim

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.BackendRouteResolver
import com.example.ppim.push.DeviceTokenManager
import com.example.ppim.startup.PostConsentStartupGate
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.FileDownloadManager
import com.example.ppim.util.L
import com.example.ppim.util.crash.CrashManager
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用程序类
 * 使用 Hilt 进行依赖注入
 */
@HiltAndroidApp
class IMApplication : Hilt_IMApplication() {
    
    /**
     * SupervisorJob keeps a failed child from cancelling the scope; IO suits the network work of
     * route resolution.
     */
    private val backendRouteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first use; hasConsent reads the stored consent each time the gate asks.
     */
    private val postConsentStartupGate by lazy {
        PostConsentStartupGate(
            hasConsent = { PrivacyConsentManager.isAccepted(this) },
            start = ::startConsentProtectedServices,
        )
    }

    override fun onCreate() {
        super.onCreate()
        // 仅在主进程中初始化
        val processName = currentProcessName()
        // A null name, such as an unreadable /proc entry, counts as the main process, so
        // initialization still runs.
        if (processName != null && processName != packageName) return

        // 最早初始化日志
        L.init(this)

        // 初始化后端路由
        BackendRouteHolder.init(this)

        // 第三方 SDK/统计/通知等初始化受用户隐私同意门控保护。
        if (!startPostConsentServices()) {
            L.d("IMApplication: 等待用户同意隐私政策，网络与第三方 SDK 保持关闭")
        }
        
        L.d("IMApplication: Initialized")
    }

    /**
     * Returns the gate's result; when it is false, onCreate logs that startup is waiting for
     * consent.
     */
    fun startPostConsentServices(): Boolean = postConsentStartupGate.startIfConsented()

    private fun startConsentProtectedServices() {
        CrashManager.initialize(this)
        FileDownloadManager.init(this)
        FileCacheManager.init(this)

        val entryPoint = EntryPointAccessors.fromApplication(this, IMApplicationEntryPoint::class.java)
        // The returned instance is unused; the call only resolves it from the singleton component.
        entryPoint.notificationHelper()
        entryPoint.incomingCallNotification().ensureChannel()

        // 后台解析后端路由，成功后上报设备 token。
        // 必须放到隐私同意后，避免合规未确认前触发网络访问。
        backendRouteScope.launch {
            try {
                BackendRouteResolver.resolve(this@IMApplication)
            } catch (e: Throwable) {
                L.w("[BackendRoute] 启动解析异常: ${e.message}")
            } finally {
                // Runs whether resolve succeeds or throws, so resolution is always marked done.
                BackendRouteHolder.markResolved()
            }
            // Runs after resolution, including after a failed one.
            DeviceTokenManager.uploadIfLoggedIn(this@IMApplication)
        }

        entryPoint.bugReportRepository().startPendingConfirmationRecovery()
        entryPoint.buglyInitializer().initializeIfConsented()
        entryPoint.jPushInitializer().initializeIfConsented()
        ProcessLifecycleOwner.get().lifecycle.addObserver(entryPoint.appLifecycleObserver())
        L.i("IMApplication: 隐私同意后的启动流程已开启")
    }

    private fun currentProcessName(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            val file = File("/proc/self/cmdline")
            runCatching { file.readText() }
                .mapCatching {
                    it.trim { ch -> ch == '\u0000' || ch.isWhitespace() }
                }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        }
    }
}

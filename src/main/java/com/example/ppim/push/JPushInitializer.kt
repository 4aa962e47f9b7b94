/*
 * Starts the push SDKs only after privacy consent. A PushPrivacyCoordinator is given the consent
 * check and an Android-backed set of SDK operations, and the public methods delegate to it. Each
 * SDK operation catches every Throwable and reports success as a Boolean instead of throwing. A
 * build with PUSH_ENABLED false never reaches the coordinator's initialization. onConsentAccepted
 * stores consent before anything is initialized.
 */
package com.example.ppim.push

import android.content.Context
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushCollectControl
import com.example.ppim.BuildConfig
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.util.L
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 极光推送初始化器（Hilt 单例）
 *
 * 仅当用户已同意隐私协议且 BuildConfig.PUSH_ENABLED=true 时初始化。
 */
@Singleton
class JPushInitializer @Inject constructor(
    @ApplicationContext private val context: Context,
    private val consentManager: PrivacyConsentManager
) {

    /**
     * The bound reference consentManager::isAccepted reads consent when it is invoked, not when
     * this object is built.
     */
    private val coordinator = PushPrivacyCoordinator(
        hasConsent = consentManager::isAccepted,
        operations = AndroidPushSdkOperations(context)
    )

    private class AndroidPushSdkOperations(
        private val context: Context
    ) : PushSdkOperations {

        override fun initializeJPush(debug: Boolean): Boolean = try {
            if (debug) JPushInterface.setDebugMode(true)
            // Runs before JPushInterface.init so the optional capabilities are already off when
            // the SDK starts.
            disableUnusedOptionalCapabilities()
            JPushInterface.init(context)
            L.d("JPush: init 完成")
            true
        } catch (e: Throwable) {
            // SDK 初始化失败不应阻塞 App 启动
            L.w("JPush: init 失败: ${e.message}")
            false
        }

        // 默认关闭 SDK 的可选数据能力。
        private fun disableUnusedOptionalCapabilities() {
            JPushInterface.setSmartPushEnable(context, false)
            JPushInterface.setGeofenceEnable(context, false)
            JPushInterface.setDataInsightsEnable(context, false)
            JPushInterface.setCollectControl(
                context,
                JPushCollectControl.Builder()
                    .imei(false).imsi(false).mac(false).ssid(false)
                    .bssid(false).cell(false).wifi(false).build()
            )
        }

        override fun enableFcmAutoInit(): Boolean = try {
            // initializeApp returns null when no default Firebase options can be loaded. In that
            // case FCM auto-init is left untouched and false is returned.
            if (FirebaseApp.initializeApp(context) == null) {
                L.w("FCM: google-services 配置缺失，无法初始化")
                false
            } else {
                // Auto-init is enabled only on this consented path, which lets FCM obtain a
                // registration token.
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                L.d("FCM: 用户已同意隐私协议，auto-init 已开启")
                true
            }
        } catch (e: Throwable) {
            L.w("FCM: 开启 auto-init 失败: ${e.message}")
            false
        }

        override fun clearJPushBadge(): Boolean = try {
            // A badge number of 0 clears the JPush launcher badge.
            JPushInterface.setBadgeNumber(context, 0)
            true
        } catch (e: Throwable) {
            L.w("JPush: setBadgeNumber(0) 失败: ${e.message}")
            false
        }
    }

    /**
     * 若用户已同意隐私协议，完成推送 SDK 初始化。
     * 返回 true 表示本次调用执行了初始化。
     */
    fun initializeIfConsented(): Boolean {
        if (!BuildConfig.PUSH_ENABLED) {
            L.d("JPush: 推送凭证未配置，跳过初始化")
            return false
        }
        // The coordinator is called even without consent. The consent re-check below only logs the
        // skip, and the return value comes from the coordinator alone.
        val initialized = coordinator.initializeIfConsented(debug = false)
        if (!consentManager.isAccepted()) {
            L.d("JPush: 隐私协议未同意，跳过初始化")
        }
        return initialized
    }

    /**
     * 记录隐私同意状态后初始化推送 SDK，然后在已登录时上传 token。
     */
    fun onConsentAccepted() {
        // accept() persists consent. If the write fails, the method returns before any SDK call,
        // so initialization here never proceeds without recorded consent.
        if (!consentManager.accept()) {
            L.e("JPush: 隐私协议同意状态落盘失败，拒绝初始化推送 SDK")
            return
        }

        if (!BuildConfig.PUSH_ENABLED) {
            L.d("JPush: 推送凭证未配置，只记录隐私同意状态")
            return
        }

        // The initialization result is ignored, and a token upload is attempted either way.
        coordinator.initializeIfConsented(debug = false)
        DeviceTokenManager.uploadIfLoggedIn(context)
    }

    /**
     * 清零极光角标，未就绪时跳过。返回 true 表示本次执行了清零。
     */
    fun clearBadgeIfReady(): Boolean = coordinator.clearBadgeIfReady()
}

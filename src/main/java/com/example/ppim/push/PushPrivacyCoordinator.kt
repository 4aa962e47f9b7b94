/*
 * Runs FCM auto-init and JPush setup only after consent. It records each step's success
 * separately, so a failed step is retried on the next call and a successful one is not repeated.
 */
package com.example.ppim.push

/**
 * 推送 SDK 合规编排器。
 *
 * 初始化在同步锁内进行；只有初始化成功才锁定最终状态，
 * 单次调用失败不会永久禁止后续在同意后重试。
 */
class PushPrivacyCoordinator(
    private val hasConsent: () -> Boolean,
    private val operations: PushSdkOperations,
) {
    @Volatile private var fcmAutoInitEnabled = false
    @Volatile private var jPushInitialized = false

    @Synchronized
    fun initializeIfConsented(debug: Boolean): Boolean {
        if (!hasConsent()) return false
        if (!fcmAutoInitEnabled) {
            // 成功后锁定；失败时下一次调用还可重试。
            fcmAutoInitEnabled = operations.enableFcmAutoInit()
        }
        if (!jPushInitialized) {
            jPushInitialized = operations.initializeJPush(debug)
        }
        // The result reflects JPush only; an FCM failure still returns true.
        return jPushInitialized
    }

    /** 只有已同意且 JPush 已初始化时才清理角标。 */
    fun clearBadgeIfReady(): Boolean {
        if (!hasConsent() || !jPushInitialized) return false
        return operations.clearJPushBadge()
    }
}

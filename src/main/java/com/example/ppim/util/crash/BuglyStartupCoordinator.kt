/*
 * Serializes Bugly start and shutdown across threads: one lock guards all flags, and SDK calls run
 * outside it. Start is attempted at most once per process. If a disable request arrives during
 * initialization, or initialization fails, the initializing thread performs the disable itself.
 * Disabling or deferring marks the process disabled, which blocks any later start.
 */
package com.example.ppim.util.crash

/**
 * 串行化 Bugly 的初始化与关闭，避免跨线程请求互相抢占。
 */
class BuglyStartupCoordinator(
    private val config: BuglyRuntimeConfig,
    private val hasConsent: () -> Boolean,
    private val isDiagnosticsEnabled: () -> Boolean,
    private val operations: BuglySdkOperations
) {
    private val stateLock = Any()
    /**
     * Never reset, so after a failed start every later request is BLOCKED.
     */
    private var attempted = false
    private var disabledForCurrentProcess = false
    private var initializationInProgress = false
    private var disableInProgress = false
    /**
     * Becomes true after any initialize attempt, even a failed one, and is cleared only by a
     * successful disable.
     */
    private var sdkMayBeRunning = false
    private var initializedSuccessfully = false

    fun initializeIfAllowed(debug: Boolean): Boolean {
        // Preconditions are read outside the lock.
        if (!config.canInitialize || !hasConsent() || !isDiagnosticsEnabled()) return false

        val decision = synchronized(stateLock) {
            when {
                disabledForCurrentProcess -> InitializationDecision.BLOCKED
                initializedSuccessfully -> InitializationDecision.ALREADY_RUNNING
                // Attempted but not successful means failed or still in progress, so a concurrent
                // second caller gets false.
                attempted -> InitializationDecision.BLOCKED
                else -> {
                    attempted = true
                    initializationInProgress = true
                    InitializationDecision.START
                }
            }
        }
        if (decision == InitializationDecision.BLOCKED) return false
        if (decision == InitializationDecision.ALREADY_RUNNING) return true

        val initialized = runCatching {
            operations.initialize(config.normalizedAppId, debug)
        }.getOrDefault(false)
        val shouldDisable = synchronized(stateLock) {
            initializationInProgress = false
            // 只要关闭请求声称 SDK 未运行，初始化完成后的最终动作必须是单线程补关闭。
            sdkMayBeRunning = true
            initializedSuccessfully = initialized
            // Example: a disable call during initialize returned false as
            // INITIALIZATION_IN_PROGRESS after setting the flag; this branch then closes the SDK
            // here.
            if (initialized && !disabledForCurrentProcess) {
                false
            } else {
                // Marked under the lock so a concurrent disable returns DISABLE_IN_PROGRESS
                // instead of closing the SDK a second time.
                disableInProgress = true
                true
            }
        }
        if (shouldDisable) {
            finishDisable(callDisableOutsideLock())
            return false
        }
        // Rechecked because a disable may have run after the previous lock was released.
        return synchronized(stateLock) { initialized && !disabledForCurrentProcess }
    }

    fun disableForCurrentProcess(): Boolean {
        val decision = synchronized(stateLock) {
            // Set before deciding, so an in-flight initialization sees it when it finishes.
            disabledForCurrentProcess = true
            when {
                initializationInProgress -> DisableDecision.INITIALIZATION_IN_PROGRESS
                disableInProgress -> DisableDecision.DISABLE_IN_PROGRESS
                sdkMayBeRunning -> {
                    disableInProgress = true
                    DisableDecision.CALL_SDK
                }
                else -> DisableDecision.NOT_RUNNING
            }
        }
        return when (decision) {
            DisableDecision.NOT_RUNNING -> true
            // False here means another thread will finish the close.
            DisableDecision.INITIALIZATION_IN_PROGRESS,
            DisableDecision.DISABLE_IN_PROGRESS -> false

            DisableDecision.CALL_SDK -> {
                val disabled = callDisableOutsideLock()
                finishDisable(disabled = disabled)
                disabled
            }
        }
    }

    /**
     * Does not stop a running SDK; it only blocks future starts.
     */
    fun deferInitializationUntilNextProcess() {
        synchronized(stateLock) {
            disabledForCurrentProcess = true
        }
    }

    private fun callDisableOutsideLock(): Boolean = runCatching {
        operations.disable()
    }.getOrDefault(false)

    private fun finishDisable(disabled: Boolean) {
        synchronized(stateLock) {
            disableInProgress = false
            // A failed disable leaves sdkMayBeRunning true, so a later disable call goes through
            // CALL_SDK again.
            if (disabled) {
                sdkMayBeRunning = false
                initializedSuccessfully = false
            }
        }
    }

    private enum class InitializationDecision {
        START,
        ALREADY_RUNNING,
        BLOCKED
    }

    private enum class DisableDecision {
        CALL_SDK,
        NOT_RUNNING,
        INITIALIZATION_IN_PROGRESS,
        DISABLE_IN_PROGRESS
    }
}

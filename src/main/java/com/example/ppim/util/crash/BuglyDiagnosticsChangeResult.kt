/*
 * Names each outcome that BuglyDiagnosticsController.setEnabled can return.
 */
package com.example.ppim.util.crash

/** Bugly 诊断采集开关变更结果；只有进程级状态已安全收敛时才视为立即生效。 */
enum class BuglyDiagnosticsChangeResult {
    DISABLED,
    DISABLE_FAILED_RESTART_REQUIRED,
    ENABLED_RESTART_REQUIRED,
    PERSISTENCE_FAILED,
    UNAVAILABLE
}

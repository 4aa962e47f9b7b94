/*
 * Applies a diagnostics toggle in a fixed order: it checks availability, then persists through the
 * supplied callback, then adjusts the current process through the coordinator.
 */
package com.example.ppim.util.crash

class BuglyDiagnosticsController(
    private val available: Boolean,
    private val persist: (Boolean) -> Boolean,
    private val coordinator: BuglyStartupCoordinator
) {
    fun setEnabled(enabled: Boolean): BuglyDiagnosticsChangeResult {
        if (!available) return BuglyDiagnosticsChangeResult.UNAVAILABLE
        // A failed write returns before the coordinator is touched, so process state never runs
        // ahead of the stored value.
        if (!persist(enabled)) return BuglyDiagnosticsChangeResult.PERSISTENCE_FAILED

        if (enabled) {
            coordinator.deferInitializationUntilNextProcess()
            return BuglyDiagnosticsChangeResult.ENABLED_RESTART_REQUIRED
        }

        return if (coordinator.disableForCurrentProcess()) {
            BuglyDiagnosticsChangeResult.DISABLED
        } else {
            BuglyDiagnosticsChangeResult.DISABLE_FAILED_RESTART_REQUIRED
        }
    }
}

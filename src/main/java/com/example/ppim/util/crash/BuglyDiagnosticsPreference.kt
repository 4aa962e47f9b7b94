/*
 * Stores the Bugly diagnostics switch in private SharedPreferences and mirrors it in a StateFlow,
 * so callers can read the current value or observe changes. The flow only moves after a successful
 * write.
 */
package com.example.ppim.util.crash

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class BuglyDiagnosticsPreference @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A missing key reads as true, so collection is on by default.
     */
    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, true))

    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    fun isEnabled(): Boolean = _enabled.value

    /** 同步提交开关值；只有真实提交成功后才能安排下次进程启动或立即禁用当前进程。 */
    fun setEnabled(enabled: Boolean): Boolean {
        // Setting the current value again writes nothing and reports success.
        if (_enabled.value == enabled) return true
        // commit blocks until the write finishes and returns whether it succeeded, and callers
        // base their result on that.
        val committed = prefs.edit().putBoolean(KEY_ENABLED, enabled).commit()
        if (committed) {
            _enabled.value = enabled
        }
        return committed
    }

    private companion object {
        const val PREFS_NAME = "ppim_bugly_diagnostics"
        const val KEY_ENABLED = "enabled"
    }
}

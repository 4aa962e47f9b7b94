/*
 * Reacts to lifecycle start and stop callbacks by keeping a foreground flag and a foreground
 * session in StateFlows. onStart opens a new session with the current elapsed realtime and an
 * incremented cycle only when none is active. onStop marks the session inactive but keeps its
 * start time and cycle. Both callbacks report the app state over the WebSocket manager when a user
 * is logged in. onStart also asks the push initializer to clear the badge.
 */
package com.example.ppim.util

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ppim.data.ForegroundSession
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.push.JPushInitializer
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class AppLifecycleObserver @Inject constructor(
    private val accountManager: AccountManager,
    private val wsManagerLazy: Lazy<WsManager>,
    private val jPushInitializer: JPushInitializer
) : DefaultLifecycleObserver {

    private val _isAppInForeground = MutableStateFlow(false)
    val isAppInForeground: StateFlow<Boolean> = _isAppInForeground.asStateFlow()

    private val _foregroundSession = MutableStateFlow(ForegroundSession())
    val foregroundSession: StateFlow<ForegroundSession> = _foregroundSession.asStateFlow()

    val isInForeground: Boolean
        get() = _isAppInForeground.value

    override fun onStart(owner: LifecycleOwner) {
        L.d("AppLifecycle: App moved to FOREGROUND")
        _isAppInForeground.value = true
        // This guard means a repeated onStart without an onStop keeps the existing session, so the
        // cycle grows once per foreground entry; e.g. an inactive session with cycle 2 becomes
        // cycle 3 on start.
        if (!_foregroundSession.value.active) {
            _foregroundSession.value = ForegroundSession(
                true,
                SystemClock.elapsedRealtime(),
                _foregroundSession.value.cycle + 1
            )
        }
        reportAppState("foreground")
        clearAppBadge()
    }

    override fun onStop(owner: LifecycleOwner) {
        L.d("AppLifecycle: App moved to BACKGROUND")
        _isAppInForeground.value = false
        _foregroundSession.value = _foregroundSession.value.copy(active = false)
        reportAppState("background")
    }

    private fun reportAppState(state: String) {
        // A null user id counts as 0, so a missing id, a non-positive id or a null or blank token
        // all skip the report.
        if (accountManager.token.isNullOrBlank() || (accountManager.currentUserId ?: 0) <= 0) {
            L.d("AppLifecycle: 未登录，跳过 app_state=$state 上报")
            return
        }
        // WsManager is obtained through dagger Lazy only here, after the login check. Any
        // exception from get or updateAppState is logged rather than thrown out of the lifecycle
        // callback.
        runCatching { wsManagerLazy.get().updateAppState(state) }
            .onFailure { L.w("AppLifecycle: 上报 app_state=$state 失败: ${it.message}") }
    }

    /**
     * 清除系统角标；推送尚未就绪时跳过。
     */
    private fun clearAppBadge() {
        val cleared = jPushInitializer.clearBadgeIfReady()
        if (!cleared) {
            L.d("AppLifecycle: 推送未获隐私授权或尚未初始化，跳过清除角标")
        }
    }
}

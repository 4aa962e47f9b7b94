/*
 * Counts consecutive REST connection failures. Once the streak reaches the threshold and the
 * cooldown has passed, one IO-scope coroutine re-probes routes, leaving out the current route. The
 * interceptor calls in from request threads, so the shared state is held in atomics and a volatile
 * timestamp. switchGate allows only one probe at a time and is released in finally.
 */
package com.example.ppim.data.remote

import android.content.Context
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 线路智能切换。
 *
 * 业务 REST 连接失败计数（[RouteFailureInterceptor] 上报）；连续失败达阈值即换出
 * 当前线路 → 经 [BackendRouteResolver] 重新探测（排除当前线路）。
 *
 * - 触发：连续失败 ≥ [threshold] 次即切；任一成功即清零计数。
 * - 冷却：最小间隔 [cooldownMs] + 单飞互斥（并发切线只处理一次）。
 *
 * [BackendRouteResolver.resolve] 为 suspend，故切线在本类 IO [scope] 启动。
 */
@Singleton
class RouteSwitchManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * SupervisorJob keeps the scope usable even if a launched job fails.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val failCount = AtomicInteger(0)
    private val switchGate = AtomicBoolean(false)

    @Volatile
    private var lastSwitchMs = 0L

    /** 失败阈值，默认 4。连续失败 ≥ [threshold] 次即切。 */
    private val threshold = 4

    /** 最小切换间隔（毫秒）；默认 10s。上一次切线后冷却内失败不再连切。 */
    private val cooldownMs = 10_000L

    /** 业务 REST 成功：清零计数。 */
    fun onConnectionSuccess() {
        if (failCount.get() != 0) failCount.set(0)
    }

    /** 业务 REST 失败（已过滤取消）：计数达阈值启切线。 */
    fun onConnectionFailure() {
        val count = failCount.incrementAndGet()
        // Calls 1 to 3 of a streak return here. The fourth reaches 4 and goes on, and later
        // failures keep passing this check until the count is reset.
        if (count < threshold) return

        val now = System.currentTimeMillis()
        // Example: after a switch at t=0, a failure at 9,999 ms returns, and one at 10,000 ms
        // proceeds.
        if (now - lastSwitchMs < cooldownMs) return
        // 单飞：并发切线只一个进入（CAS 抑制重复）
        if (!switchGate.compareAndSet(false, true)) return
        // The timestamp is stamped when the switch starts, so the cooldown runs from the launch.
        lastSwitchMs = now

        scope.launch {
            try {
                val exclude = BackendRouteHolder.currentRoute()
                L.w("[RouteSwitch] 连接失败达阈值($threshold), 触发换线 (exclude=${exclude?.api})")
                val switched = BackendRouteResolver.resolve(context, exclude)
                if (switched) {
                    // The count is cleared only on a real switch. With no other route, the next
                    // failure after the cooldown tries again at once.
                    failCount.set(0)
                    L.d("[RouteSwitch] 已切换线路, WS 经 holder 回调 reconnectNow")
                } else {
                    L.w("[RouteSwitch] 无其它可达线路, 维持当前 route（等待网络恢复 / 下次失败重试）")
                }
            } catch (e: Exception) {
                L.e("[RouteSwitch] 换线异常", e)
            } finally {
                // Releasing the gate in finally keeps an exception from locking out every later
                // switch.
                switchGate.set(false)
            }
        }
    }
}

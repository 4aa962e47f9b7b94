/*
 * Merges failure signals, the active account snapshot, the foreground session and network
 * availability into one input, then publishes the AppStatus that NetworkStatusPolicy derives from
 * it as a StateFlow. Each new input cancels the running evaluation loop and starts a new one. The
 * loop evaluates, stores a changed status, and sleeps until the policy's wake time, stopping when
 * none is given.
 */
package com.example.ppim.data

import android.os.SystemClock
import com.example.ppim.data.local.AccountManager
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.L
import com.example.ppim.util.NetworkMonitor
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@Singleton
class AppStatusObserver @Inject constructor(
    signals: NetworkStatusSignals,
    accountManager: AccountManager,
    lifecycle: AppLifecycleObserver,
    networkMonitor: NetworkMonitor
) {
    /**
     * Default dispatcher; the SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Stays READY until combine has a first value from all four sources.
     */
    private val state = MutableStateFlow(AppStatus.READY)

    val appStatus: StateFlow<AppStatus> = state.asStateFlow()

    init {
        scope.launch {
            // Built once and reused for every input, so any state the policy keeps carries across
            // inputs.
            val policy = NetworkStatusPolicy()
            combine(
                signals.failures,
                accountManager.activeAccountEpoch,
                lifecycle.foregroundSession,
                networkMonitor.isNetworkAvailable
            ) { failures, snapshot, foreground, network ->
                Input(
                    owner = snapshot?.let {
                        // A null account snapshot gives a null owner.
                        NetworkStatusOwner(userId = it.userId, epoch = it.epoch)
                    },
                    foreground = foreground,
                    network = network,
                    failures = failures
                )
            }.collectLatest { input ->
                L.d(
                    "NET-STATUS input owner=${input.owner} cycle=${input.foreground.cycle} " +
                        "foreground=${input.foreground.active} network=${input.network} " +
                        "connection=${input.failures.connection} sync=${input.failures.sync}"
                )
                // Re-evaluate whenever the policy asks to be woken again; stop when it does not.
                while (true) {
                    // Read on each pass so the delay below is measured from the instant the policy
                    // was given.
                    val evaluationUptime = SystemClock.elapsedRealtime()
                    val evaluation = policy.evaluate(
                        now = evaluationUptime,
                        currentOwner = input.owner,
                        foreground = input.foreground,
                        networkAvailable = input.network,
                        failures = input.failures
                    )

                    // StateFlow already drops equal values, so this check only limits logging to
                    // real transitions.
                    if (state.value != evaluation.status) {
                        L.i(
                            "NET-STATUS state=${evaluation.status} owner=${input.owner} " +
                                "cycle=${input.foreground.cycle} foreground=${input.foreground.active}"
                        )
                        state.value = evaluation.status
                    }

                    // With no wake time the loop ends, and the next input restarts it.
                    val wakeAt = evaluation.wakeAt ?: break
                    // A wake time at or before now still waits 1 ms, e.g. wakeAt 900 with now 1000
                    // gives -100, coerced to 1, so the loop always suspends.
                    delay((wakeAt - evaluationUptime).coerceAtLeast(1L))
                }
            }
        }
    }

    private data class Input(
        val owner: NetworkStatusOwner?,
        val foreground: ForegroundSession,
        val network: Boolean,
        val failures: NetworkFailures
    )
}

/*
 * Coordinates the call foreground service between callers and the service, with all state under
 * one lock. begin registers a ticket in the gate, takes the next request sequence and sends a
 * start command carrying the run id and that sequence. The service answers with serviceStarted,
 * which advances readySeq, and awaitReady waits on the changes counter until the ticket's sequence
 * is covered. release stops the service once no ticket is left. If the service dies on its own,
 * serviceGone drains the gate and publishes the confirmed tickets on lost.
 */
package com.example.ppim.data.agora

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.example.ppim.data.local.AccountManager
import com.example.ppim.util.L
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Collections
import java.util.WeakHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 通话前台服务会话：按 [CallForegroundGate.Ticket] 启停 [CallForegroundService]，并向持有者报告服务是否就绪。
 * 麦克风/摄像头类前台服务只能在应用界面可见时启动，可见性由各 Activity 通过 [setVisible] 登记。
 */
@Singleton
class CallForegroundSession @Inject constructor(
    @ApplicationContext private val context: Context,
    private val accounts: Lazy<AccountManager>,
) {
    private val lock = Any()
    private val gate = CallForegroundGate()
    /**
     * Weak keys, so an activity that never reports itself invisible is not kept alive by this set.
     */
    private val visibleActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())

    /** 当前一轮服务运行的编号，0 表示服务未运行；服务回报时带回此编号，旧一轮的回报被忽略 */
    private var runId = 0L
    /**
     * Never reset, so each run gets a fresh number. Example: after run 1 stops, the next begin
     * starts run 2, and a late serviceStarted(1, …) is dropped.
     */
    private var lastRunId = 0L
    /**
     * Never reset either; each begin takes the next value as the ticket's startSeq.
     */
    private var requestedSeq = 0L
    /**
     * Highest sequence confirmed in the current run; reset to 0 when the run ends.
     */
    private var readySeq = 0L
    private var notificationText = ""

    /** 每次状态变化加一，唤醒 awaitReady */
    private val changes = MutableStateFlow(0L)

    /**
     * Emitted with tryEmit outside the lock. With no subscriber, or with all 8 buffer slots full,
     * a ticket is not delivered.
     */
    private val _lost = MutableSharedFlow<CallForegroundGate.Ticket>(extraBufferCapacity = 8)
    /** 已就绪却因服务停止而失效的 Ticket */
    val lost: Flow<CallForegroundGate.Ticket> = _lost.asSharedFlow()

    fun setVisible(activity: Activity, visible: Boolean) {
        synchronized(lock) {
            if (visible) visibleActivities += activity else visibleActivities -= activity
        }
    }

    /**
     * 登记一个持有者并启动（或更新）前台服务。界面不可见且服务未在运行、或没有登录账号时返回 null。
     */
    fun begin(ownerToken: String, hasCamera: Boolean, notificationText: String): CallForegroundGate.Ticket? {
        synchronized(lock) {
            // A running service accepts more holders while the app is in the background; only
            // starting a new run needs a visible activity.
            if (runId == 0L && visibleActivities.isEmpty()) {
                L.w("CALL-FG: begin refused, app not visible owner=$ownerToken")
                return null
            }
            // No account snapshot means refusing before any run or sequence state changes.
            if (accounts.get().getAccountEpochSnapshot() == null) return null
            // A new run number is taken only when no run is active; otherwise the new holder joins
            // the current run.
            if (runId == 0L) runId = ++lastRunId
            requestedSeq += 1
            val ticket = gate.acquire(ownerToken, hasCamera, requestedSeq)
            this.notificationText = notificationText
            // On failure the ticket is removed, and the service is stopped if that left the gate
            // empty. If acquire had reused an existing owner's ticket, that holder is removed too.
            if (!startServiceLocked()) {
                gate.release(ticket)
                if (gate.isEmpty) stopLocked()
                changes.value += 1
                return null
            }
            // The bump wakes awaitReady callers so they recheck against the new sequence.
            changes.value += 1
            return ticket
        }
    }

    fun bind(ticket: CallForegroundGate.Ticket, callId: String): Boolean =
        synchronized(lock) { gate.bind(ticket, callId) }

    /** 等待服务确认本 Ticket 的启动；Ticket 被释放、服务停止或超时时返回 false。 */
    suspend fun awaitReady(ticket: CallForegroundGate.Ticket): Boolean {
        // Gives up after READY_TIMEOUT_MS and maps the timeout's null to false.
        return withTimeoutOrNull(READY_TIMEOUT_MS) {
            // changes is a StateFlow, so first checks the current value at once and again after
            // each bump. Waiting ends when the ticket is ready or released, and isReady then tells
            // the two apart.
            changes.first { synchronized(lock) { !gate.holds(ticket) || readySeq >= ticket.startSeq } }
            isReady(ticket)
        } ?: false
    }

    fun isReady(ticket: CallForegroundGate.Ticket): Boolean =
        synchronized(lock) { gate.holds(ticket) && readySeq >= ticket.startSeq }

    /** 通话已接通：通知改为通话中 */
    fun connected(ticket: CallForegroundGate.Ticket) {
        synchronized(lock) {
            // Ignores a ticket that was already released or drained.
            if (!gate.holds(ticket)) return
            notificationText = "通话中"
            // Resends the start command with the same run and sequence, so readiness is unaffected
            // and only the notification changes.
            startServiceLocked()
        }
    }

    fun release(ticket: CallForegroundGate.Ticket, reason: String) {
        synchronized(lock) {
            // A second release of the same ticket does nothing.
            if (!gate.release(ticket)) return
            L.d("CALL-FG: release reason=$reason")
            if (gate.isEmpty) stopLocked()
            changes.value += 1
        }
    }

    /** 服务已调用 startForeground，确认到 [seq] 为止的启动 */
    internal fun serviceStarted(run: Long, seq: Long) {
        synchronized(lock) {
            // Reports from an earlier run, or from a command with no run id, are ignored.
            if (run != runId) return
            // maxOf keeps readiness from moving backward when confirmations arrive out of order:
            // confirming 5 and then 3 leaves 5.
            readySeq = maxOf(readySeq, seq)
            changes.value += 1
        }
    }

    /**
     * 服务停止（或启动失败后自停）。本轮仍有持有者时收回全部 Ticket，已就绪的经 [lost] 报出；
     * 返回 true 表示通话失去了前台服务。
     */
    internal fun serviceGone(run: Long): Boolean {
        val gone = synchronized(lock) {
            // A normal stop has already reset runId through stopLocked, so that run's report
            // returns false and the service keeps the RTC channel.
            if (run != runId || gate.isEmpty) return false
            // Only tickets whose start was confirmed are reported lost. A ticket with startSeq 4
            // while readySeq is 3 is dropped silently, and its awaitReady returns false because
            // the gate no longer holds it.
            val ready = gate.drain().filter { it.startSeq <= readySeq }
            runId = 0L
            readySeq = 0L
            changes.value += 1
            ready
        }
        L.w("CALL-FG: service stopped with ${gone.size} ready holder(s)")
        // Emitted after leaving the lock, so collectors never run while it is held.
        gone.forEach { _lost.tryEmit(it) }
        return true
    }

    /**
     * Callers hold the lock. Every call carries the current run, the latest sequence, the text and
     * the camera need of all held tickets.
     */
    private fun startServiceLocked(): Boolean {
        val intent = Intent(context, CallForegroundService::class.java)
            .putExtra(CallForegroundService.EXTRA_RUN, runId)
            .putExtra(CallForegroundService.EXTRA_SEQ, requestedSeq)
            .putExtra(CallForegroundService.EXTRA_TEXT, notificationText)
            .putExtra(CallForegroundService.EXTRA_CAMERA, gate.needsCamera)
        return try {
            ContextCompat.startForegroundService(context, intent)
            true
        } catch (e: IllegalStateException) {
            // Android 12+ 不允许后台启动前台服务
            L.e("CALL-FG: start refused", e)
            false
        }
    }

    private fun stopLocked() {
        // Resetting runId right after the stop request means the service's later serviceGone
        // report for this run no longer matches.
        context.stopService(Intent(context, CallForegroundService::class.java))
        runId = 0L
        readySeq = 0L
    }

    private companion object {
        /**
         * 10 seconds for the service to confirm a start.
         */
        const val READY_TIMEOUT_MS = 10_000L
    }
}

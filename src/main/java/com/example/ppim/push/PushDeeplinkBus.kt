/*
 * Parses a notification launch Intent into a checked Target, publishes it on a shared flow, and
 * keeps it as pending until a consumer acknowledges it by id. Emit, consume, discard and replay
 * all run under one lock, so the pending value and the flow's replay cache are always set and
 * cleared together.
 */
package com.example.ppim.push

import android.content.Intent
import com.example.ppim.util.L
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 推送点击的一次性导航目标总线。
 *
 * SharedFlow 可能还没有订阅者，这里同时保留最新 pending 目标，由调用方显式重放；
 * 消费方必须按 [Target.navigationRequestId] 精确 consume。
 */
object PushDeeplinkBus {

    enum class Kind {
        CONVERSATION,
        CALL_INVITE,
        CALL_MISSED,
        FRIEND_REQUEST,
        GROUP_INVITE,
        GROUP_APPLY_PENDING,
        GROUP_INVITE_ACCEPTED,
        SYSTEM
    }

    /**
     * @param navigationRequestId 一次推送意图的 id；重放同一目标时不变。
     * @param ownerAccountId 目标所属账号，重放和清理时据此校验。
     */
    data class Target(
        val navigationRequestId: String = java.util.UUID.randomUUID().toString(),
        val kind: Kind = Kind.CONVERSATION,
        val ownerAccountId: Int? = null,
        val convId: String = "0",
        val convType: Int = 0,
        val groupId: String? = null,
        val msgId: String? = null,
        val callId: String? = null,
        val callType: Int? = null,
        val callerId: String? = null,
        val requestId: String? = null,
        val notificationId: String? = null
    )

    @Volatile
    private var pendingTarget: Target? = null
    private val pendingLock = Any()
    /**
     * The single replay slot lets a late collector still get the latest target. DROP_OLDEST makes
     * tryEmit never fail: a burst past five targets silently loses the oldest.
     */
    private val _clickFlow = MutableSharedFlow<Target>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val clickFlow: SharedFlow<Target> = _clickFlow.asSharedFlow()

    fun tryEmitFromIntent(intent: Intent?, ownerAccountId: Int? = null) {
        if (intent == null) return
        // This is read before parsing, so an Intent whose push extras fail validation is still
        // cleared below.
        val hadPushExtras = PushIntentContract.hasPushPayload(intent)
        val target = PushIntentContract.parseLaunchIntentOrNull(intent, ownerAccountId)
        if (target != null) {
            L.i(
                "[PushDeeplink] 接收已校验目标 " +
                    "kind=${target.kind} convType=${target.convType}"
            )
            synchronized(pendingLock) {
                pendingTarget = target
                _clickFlow.tryEmit(target)
            }
            PushIntentContract.clear(intent)
        } else if (hadPushExtras) {
            L.w("[PushDeeplink] 忽略非法、不完整或不属于当前账号的通知 Intent")
            PushIntentContract.clear(intent)
        }
    }

    /**
     * Only the exact pending id clears state. If target B is pending, consume of old id A returns
     * false and B stays.
     */
    fun consume(navigationRequestId: String): Boolean = synchronized(pendingLock) {
        if (pendingTarget?.navigationRequestId != navigationRequestId) return false
        clearPendingLocked()
        true
    }

    /** 清除不属于指定账号的待消费目标。 */
    fun discardIfNotOwnedBy(ownerAccountId: Int?): Unit = synchronized(pendingLock) {
        val target = pendingTarget ?: return
        // A null account always discards. For example, a target owned by 7 is cleared for 8 or for
        // null.
        if (ownerAccountId == null || target.ownerAccountId != ownerAccountId) {
            clearPendingLocked()
            L.w("[PushDeeplink] 账号身份已变化，清除旧通知目标")
        }
    }

    /**
     * The re-emitted target keeps its navigationRequestId, so a later consume still matches.
     */
    fun replayLastIfPending(ownerAccountId: Int? = null): Unit = synchronized(pendingLock) {
        val target = pendingTarget ?: return
        if (ownerAccountId == null || target.ownerAccountId != ownerAccountId) {
            clearPendingLocked()
            L.w("[PushDeeplink] 账号已变化，丢弃旧通知目标")
            return
        }
        L.i("[PushDeeplink] 重放未消费 target kind=${target.kind}")
        _clickFlow.tryEmit(target)
    }

    /**
     * Resetting the replay cache stops collectors that subscribe later from receiving an
     * already-handled target. Call this only while holding pendingLock.
     */
    private fun clearPendingLocked() {
        _clickFlow.resetReplayCache()
        pendingTarget = null
    }
}

/*
 * Holds the one incoming-call surface state, which is Idle, Ringing, Accepted or Ended, and moves
 * it in response to invite pushes, control pushes, user accept or reject, server state reads and a
 * ring-deadline timer. receive admits an invite, starts the deadline, shows a notification and
 * reports ringing; the server answer flows through applyResult into applyAuthority, which adopts,
 * refreshes or ends the surface. accept first gets a foreground-session ticket and only then calls
 * the server. State, the deadline job, the ticket and the per-UUID terminal versions change only
 * inside lock, while repository calls run outside it and re-check the state afterwards.
 */
package com.example.ppim.data.call

import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.dto.CallStateResponse
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A call matches only when both id and UUID are equal; the same call id with a new UUID counts as
 * a different call.
 */
internal fun hasIdentity(payload: CallPushPayload, callId: String, callUuid: String): Boolean =
    payload.callId == callId && payload.callUuid == callUuid

/**
 * 来电 surface 的内存状态权威；状态转移都在 [lock] 内完成。
 */
@Singleton
class IncomingCallCoordinator @Inject constructor(
    private val accountManager: AccountManager,
    private val repository: CallRepository,
    private val notification: IncomingCallNotification,
    private val foregroundSession: CallForegroundSession,
    private val terminationBus: CallTerminationBus,
    private val appLifecycleObserver: com.example.ppim.util.AppLifecycleObserver,
    private val applicationScope: CoroutineScope,
) {
    /**
     * Guards every read-modify-write of the fields below; suspending repository calls are made
     * only after leaving it.
     */
    private val lock = Any()
    private val _state = MutableStateFlow<IncomingCallState>(IncomingCallState.Idle)
    val state: StateFlow<IncomingCallState> = _state.asStateFlow()
    /**
     * Holds the call id while accept waits for the foreground session. It blocks a second accept,
     * and releaseForegroundLocked clears it, which makes a waiting accept treat itself as
     * obsolete.
     */
    private val _preparingCallId = MutableStateFlow<String?>(null)
    val preparingCallId: StateFlow<String?> = _preparingCallId.asStateFlow()

    /**
     * Only one ring-deadline timer exists at a time; scheduling a new one cancels the old.
     */
    private var deadlineJob: Job? = null
    // accept 期间前台服务意外丢失：仍在振铃则回到可重试的 Ringing，否则释放 surface 并挂断。
    private var foregroundTicket: CallForegroundGate.Ticket? = null

    /**
     * Collects foreground-session losses for the life of applicationScope.
     */
    init {
        applicationScope.launch {
            foregroundSession.lost.collect { ticket ->
                val callId = synchronized(lock) {
                    // Compares by reference, so a loss reported for any ticket other than the one
                    // held now is ignored.
                    if (foregroundTicket !== ticket) return@collect
                    val current = _state.value
                    val callId = currentPayloadLocked()?.callId ?: return@collect
                    releaseForegroundLocked("service_lost")
                    // Only a Ringing with no accept or reject in flight survives the loss, with a
                    // retry message; in every other case the surface is released and the call is
                    // hung up.
                    if (current is IncomingCallState.Ringing && current.acting == null) {
                        _state.value = current.copy(message = "通话服务已停止，请重试")
                        return@collect
                    }
                    // release takes lock again, which works because JVM monitors are reentrant.
                    release(callId, "service_lost")
                    callId
                }
                // The hangup is a suspending network call, so it runs after the lock is left,
                // using the id captured inside.
                repository.act(callId, "hangup")
            }
        }
    }

    /**
     * Stores, per call UUID, the highest terminal version from control pushes or release
     * tombstones, and receive drops invites at or below it. Insertion order makes the oldest UUID
     * the first evicted once there are more than 32 entries.
     */
    private val terminalControlVersions = LinkedHashMap<String, Int>()

    /**
     * With handoff the ticket is forgotten without being released, so the session keeps running
     * for its new owner.
     */
    private fun releaseForegroundLocked(reason: String, handoff: Boolean = false) {
        val ticket = foregroundTicket
        if (!handoff && ticket != null) foregroundSession.release(ticket, reason)
        foregroundTicket = null
        _preparingCallId.value = null
    }

    /**
     * Admits an invite push into the surface state. Cancelling, showing and the ringing report run
     * after the lock is released, driven by the flags set inside it.
     */
    fun receive(payload: CallPushPayload) {
        val account = accountManager.currentAccount
        // 未登录、token 为空、非当前账号或已过振铃期的推送不改变来电状态，只取消其通知。
        if (account == null || account.token.isBlank() ||
            payload.recipientUserId.toIntOrNull() != account.userId ||
            payload.initialRemainingMs <= 0L
        ) {
            notification.cancel(payload.callUuid, payload.callId)
            return
        }

        // Flags carried out of the locked block; oldPayload ends up non-null only when a different
        // call's notification must be cancelled.
        var oldPayload: CallPushPayload? = null
        var accepted = false
        var terminal = false
        synchronized(lock) {
            val terminalVersion = terminalControlVersions[payload.callUuid]
            // Example: a control of version 3 stored for this UUID blocks invites of version 1 to
            // 3, while a release tombstone of 1 blocks only version 1 or lower.
            if (terminalVersion != null && terminalVersion >= payload.eventVersion) {
                // A live Ringing or Accepted surface is left as it is.
                if (_state.value is IncomingCallState.Idle || _state.value is IncomingCallState.Ended) {
                    _state.value = IncomingCallState.Ended(payload, "通话已结束")
                }
                terminal = true
                return@synchronized
            }
            val current = _state.value
            oldPayload = currentPayloadLocked()
            val sameIdentity = oldPayload != null && hasIdentity(
                oldPayload,
                payload.callId,
                payload.callUuid,
            )
            // The replace rule lives in IncomingReplaceDecision, and this call only gathers its
            // inputs. These are whether a payload is held, whether it is the same call, the
            // current state kind, and whether an accept or reject is in flight. The last two say
            // whether this invite is an older version of the held call and what
            // isStrictlyNewerIncoming returns for both calls' startedAt and callId.
            val replaceable = IncomingReplaceDecision.mayReplace(
                hasCurrentPayload = oldPayload != null,
                sameCall = sameIdentity,
                currentKind = when (current) {
                    IncomingCallState.Idle ->
                        IncomingReplaceDecision.CurrentKind.IDLE
                    is IncomingCallState.Ringing ->
                        IncomingReplaceDecision.CurrentKind.RINGING
                    is IncomingCallState.Accepted ->
                        IncomingReplaceDecision.CurrentKind.ACCEPTED
                    is IncomingCallState.Ended ->
                        IncomingReplaceDecision.CurrentKind.ENDED
                },
                actingInFlight = (current as? IncomingCallState.Ringing)?.acting != null,
                isOlderInvite = sameIdentity &&
                    (oldPayload?.eventVersion ?: 0) > payload.eventVersion,
                strictlyNewerIncoming = oldPayload?.let {
                    isStrictlyNewerIncoming(
                        payload.startedAt,
                        payload.callId,
                        it.startedAt,
                        it.callId,
                    )
                } == true,
            )
            if (replaceable) {
                // For the same call the notification is shown again below, so the old copy is not
                // cancelled.
                if (sameIdentity) oldPayload = null
                _state.value = IncomingCallState.Ringing(payload, payload.initialRemainingMs)
                // Replaces any earlier deadline job, since only one is kept.
                scheduleDeadlineLocked(payload.callId, payload.callUuid, payload.initialRemainingMs)
                accepted = true
            } else {
                // A refused invite leaves the held call and its notification untouched.
                oldPayload = null
            }
        }
        // 被替换的旧来电通知在锁外取消。
        oldPayload?.let { notification.cancel(it.callUuid, it.callId) }
        // A blocked invite never rings; any notification under its UUID and id is cancelled.
        if (terminal) {
            notification.cancel(payload.callUuid, payload.callId)
            return
        }
        if (!accepted) {
            L.w(
                "CALL-PUSH: incoming dropped state=${_state.value::class.java.simpleName} " +
                    "callUuid=${payload.callUuid}",
            )
            return
        }
        // A shown notification leads to a ringing report, and the server answer refreshes or ends
        // the surface through applyResult.
        if (notification.show(payload, payload.initialRemainingMs)) {
            applicationScope.launch { sync(payload.callId, sendRinging = true) }
        } else {
            // 通知未能显示：应用在前台时尝试直接打开来电界面，否则拒接这通无法呈现的来电。
            when (failedNotificationDisposition(appLifecycleObserver.isInForeground)) {
                FailedNotificationDisposition.OPEN_FOREGROUND_SURFACE -> {
                    // If openForegroundSurface returns false, nothing can present the call, so it
                    // is declined.
                    if (notification.openForegroundSurface(payload)) {
                        applicationScope.launch { sync(payload.callId, sendRinging = true) }
                    } else {
                        rejectUnpresentable(payload)
                    }
                }
                FailedNotificationDisposition.REJECT_BACKGROUND -> rejectUnpresentable(payload)
            }
        }
    }

    /**
     * Handles answered or ended control pushes; when shouldDismissOn returns false, nothing is
     * published or cancelled.
     */
    fun receiveControl(control: CallControlPayload, currentDeviceId: String) {
        if (!control.shouldDismissOn(currentDeviceId)) {
            L.d("CALL-PUSH: answered control kept winner device callUuid=${control.callUuid}")
            return
        }
        val reason = if (control.event == CallControlEvent.ANSWERED) "已在其他设备接听" else "通话已结束"
        // 先广播终止信号，再更新本地来电状态并取消通知。
        terminationBus.publish(CallTerminationSignal(control.callId, control.eventVersion, reason, control.clientCallId))
        synchronized(lock) {
            // The version is stored even when no matching call is held, so a later invite at or
            // below it is blocked.
            rememberTerminalControlLocked(control)
            val current = currentPayloadLocked()
            if (current != null &&
                hasIdentity(current, control.callId, control.callUuid) &&
                control.eventVersion >= current.eventVersion
            ) {
                finishLocked(control.callId, control.callUuid, reason)
            }
        }
        notification.cancel(control.callUuid, control.callId)
    }

    /**
     * If the same call is already held, only its state is read again, without reporting ringing;
     * otherwise the payload goes through receive.
     */
    fun open(payload: CallPushPayload) {
        // Read without the lock; receive checks again under the lock when the call differs.
        val existing = when (val current = _state.value) {
            is IncomingCallState.Ringing -> current.payload
            is IncomingCallState.Accepted -> current.payload
            is IncomingCallState.Ended -> current.payload
            IncomingCallState.Idle -> null
        }
        if (existing != null && hasIdentity(existing, payload.callId, payload.callUuid)) {
            applicationScope.launch { sync(payload.callId, sendRinging = false) }
        } else {
            receive(payload)
        }
    }

    /**
     * Runs on the main dispatcher, starting at once when already on it.
     */
    fun accept() {
        applicationScope.launch(Dispatchers.Main.immediate) { acceptInternal() }
    }

    private suspend fun acceptInternal() {
        val target = synchronized(lock) {
            // Accept proceeds only from a Ringing with nothing in flight and no preparation under
            // way, so a repeated accept returns here.
            val ringing = _state.value as? IncomingCallState.Ringing ?: return
            if (ringing.acting != null || _preparingCallId.value != null) return
            _preparingCallId.value = ringing.payload.callId
            ringing
        }
        // The session calls run outside the lock; a null ticket counts as not prepared.
        val ticket = foregroundSession.begin(
            ownerToken = "call:${target.payload.callId}",
            hasCamera = target.payload.callType == 1,
            notificationText = "正在接听",
        )
        // Stored so the loss collector and releaseForegroundLocked can find and release it.
        synchronized(lock) {
            foregroundTicket = ticket
        }
        val prepared = ticket != null && foregroundSession.awaitReady(ticket)
        // The state may have changed during the wait: the call may have ended, been replaced or
        // released, or had its preparation cleared. In those cases the ticket is released if it is
        // still held and accept stops.
        val accepting = synchronized(lock) {
            val current = _state.value as? IncomingCallState.Ringing
            if (current == null || current.payload == null ||
                !hasIdentity(current.payload, target.payload.callId, target.payload.callUuid) ||
                current.acting != null || _preparingCallId.value != target.payload.callId
            ) {
                if (foregroundTicket === ticket) releaseForegroundLocked("prepare_obsolete")
                return
            }
            _preparingCallId.value = null
            // The surface stays Ringing with a message so the user can retry.
            if (!prepared) {
                releaseForegroundLocked("prepare_failed")
                _state.value = current.copy(message = "无法启动通话服务，请返回应用重试")
                return
            }
            // The deadline is stopped while the server decides; reconcileAmbiguousAccept restarts
            // it if the accept stays unconfirmed.
            deadlineJob?.cancel()
            deadlineJob = null
            _state.value = current.copy(acting = IncomingCallAction.ACCEPT, message = null)
            current
        }
        // Ended and denied codes settle the call through applyResult; any other error leaves it
        // unclear whether the accept took effect.
        when (val result = repository.act(accepting.payload.callId, "accept")) {
            is Resource.Success -> applyResult(accepting.payload.callId, result, fromActingFlow = true)
            is Resource.Error -> when {
                result.code == CALL_ENDED -> applyResult(accepting.payload.callId, result, fromActingFlow = true)
                result.code == CALL_DENIED -> applyResult(accepting.payload.callId, result, fromActingFlow = true)
                // 其他错误无法判断接听是否已在服务端生效，需要重新读取状态确认。
                else -> reconcileAmbiguousAccept(accepting, result)
            }
            is Resource.Loading -> Unit
        }
    }

    fun reject() {
        applicationScope.launch { rejectInternal() }
    }

    /**
     * Setting REJECT makes repeated rejects, the deadline job and late ringing answers leave the
     * surface alone until the result arrives.
     */
    private suspend fun rejectInternal() {
        val callId = synchronized(lock) {
            val ringing = _state.value as? IncomingCallState.Ringing ?: return
            if (ringing.acting != null) return
            _state.value = ringing.copy(acting = IncomingCallAction.REJECT, message = null)
            ringing.payload.callId
        }
        // The deadline job is not cancelled here; its guard skips while acting is set.
        applyResult(callId, repository.act(callId, "reject"), fromActingFlow = true)
    }

    /**
     * Matches on call id only. The tombstone it writes blocks a late invite of version 1 or lower
     * for this UUID from ringing again.
     */
    fun release(callId: String, reason: String) {
        synchronized(lock) {
            val payload = currentPayloadLocked()?.takeIf { it.callId == callId } ?: return
            // 恢复连接或应用内接听时前台服务交给通话界面，此处不释放 ticket。
            releaseForegroundLocked(
                reason,
                handoff = reason == "restore_connected" || reason == "accept_in_app",
            )
            deadlineJob?.cancel()
            deadlineJob = null
            notification.cancel(payload.callUuid, payload.callId)
            rememberReleasedTombstoneLocked(payload.callUuid)
            _state.value = IncomingCallState.Idle
            L.d("CALL-PUSH: surface released by in-app owner callUuid=${payload.callUuid} reason=$reason")
        }
    }

    /**
     * Clears an Accepted surface that was left behind and releases its foreground ticket without
     * handoff.
     */
    fun releaseStaleAccepted(reason: String) {
        synchronized(lock) {
            val current = _state.value as? IncomingCallState.Accepted ?: return
            releaseForegroundLocked(reason)
            deadlineJob?.cancel()
            deadlineJob = null
            notification.cancel(current.payload.callUuid, current.payload.callId)
            // 记录 UUID tombstone，阻止同 UUID 的迟到来电推送重新进入振铃。
            rememberReleasedTombstoneLocked(current.payload.callUuid)
            _state.value = IncomingCallState.Idle
            L.w(
                "CALL-PUSH: stale Accepted released reason=$reason callUuid=${current.payload.callUuid}",
            )
        }
    }

    private fun rememberReleasedTombstoneLocked(callUuid: String) {
        // 至少记为 1，阻挡同 UUID 下 eventVersion<=1 的迟到推送；不降低已记录的版本。
        val old = terminalControlVersions[callUuid] ?: 0
        terminalControlVersions[callUuid] = maxOf(old, 1)
        // Eviction follows first insertion; raising an existing UUID's version keeps its place.
        while (terminalControlVersions.size > MAX_TERMINAL_CONTROLS) {
            terminalControlVersions.remove(terminalControlVersions.keys.first())
        }
    }

    /**
     * Neither path sets fromActingFlow, so a ringing answer that arrives during accept or reject
     * is ignored.
     */
    private suspend fun sync(callId: String, sendRinging: Boolean) {
        val result = if (sendRinging) {
            repository.act(callId, "ringing")
        } else {
            repository.fetchState(callId)
        }
        applyResult(callId, result)
    }

    /**
     * Ends the surface only if this same call is still ringing, but sends reject to the server in
     * every case.
     */
    private fun rejectUnpresentable(payload: CallPushPayload) {
        synchronized(lock) {
            val ringing = _state.value as? IncomingCallState.Ringing ?: return@synchronized
            if (ringing.payload == null || !hasIdentity(ringing.payload, payload.callId, payload.callUuid)) return@synchronized
            finishLocked(payload.callId, payload.callUuid, "无法显示来电")
        }
        applicationScope.launch { repository.act(payload.callId, "reject") }
    }

    /** accept 返回非终态错误时，重新读取通话状态确认接听是否已生效。 */
    private suspend fun reconcileAmbiguousAccept(
        ringing: IncomingCallState.Ringing,
        originalError: Resource.Error<CallStateResponse>,
    ) {
        // Up to 3 reads, 500 ms apart and with no wait after the last, so about 1 s of waiting
        // plus request time. Each round stops if the call has left Ringing, for example through a
        // control push.
        repeat(ACCEPT_RECONCILE_ATTEMPTS) { attempt ->
            val current = _state.value as? IncomingCallState.Ringing ?: return
            if (current.payload == null || !hasIdentity(current.payload, ringing.payload.callId, ringing.payload.callUuid)) return
            val result = repository.fetchState(ringing.payload.callId)
            // The first successful read is applied as part of the accept, so a committed accept
            // becomes Accepted and an uncommitted one goes back to Ringing.
            if (result is Resource.Success) {
                applyResult(ringing.payload.callId, result, fromActingFlow = true)
                return
            }
            if (attempt + 1 < ACCEPT_RECONCILE_ATTEMPTS) delay(ACCEPT_RECONCILE_DELAY_MS)
        }
        // All reads failed, so the decision rests on the local payload alone.
        synchronized(lock) {
            val current = _state.value as? IncomingCallState.Ringing ?: return
            if (!hasIdentity(current.payload, ringing.payload.callId, ringing.payload.callUuid)) return
            val refreshed = current.payload
            val remaining = refreshed.initialRemainingMs
            // 读取均失败：没有剩余振铃时间则结束，否则恢复为可重试的振铃状态。
            if (remaining <= 0L) {
                finishLocked(refreshed.callId, refreshed.callUuid, "通话已结束")
                return
            }
            // The accept stays unconfirmed, so the prepared session is given up and the deadline
            // is restarted with the remaining time.
            releaseForegroundLocked("accept_unconfirmed")
            _state.value = current.copy(
                remainingMs = remaining,
                acting = null,
                message = originalError.message ?: "网络异常，请重试",
            )
            scheduleDeadlineLocked(refreshed.callId, refreshed.callUuid, remaining)
        }
    }

    /**
     * Routes a repository result into the state: data goes to applyAuthority, a Success with null
     * data changes nothing, and Loading is ignored.
     */
    private fun applyResult(
        callId: String,
        result: Resource<CallStateResponse>,
        // 为 true 表示结果来自本设备的 accept/reject 操作。
        fromActingFlow: Boolean = false,
    ) {
        when (result) {
            is Resource.Success -> result.data?.let {
                applyAuthority(callId, it, fromActingFlow)
            }
            is Resource.Error -> synchronized(lock) {
                // Ended or denied codes end the held call with this id, whatever state it is in.
                if (result.code == CALL_ENDED || result.code == CALL_DENIED) {
                    currentPayloadLocked()?.let {
                        if (it.callId == callId) {
                            finishLocked(it.callId, it.callUuid, "通话已结束")
                        }
                    }
                    return@synchronized
                }
                // 其他错误：同一通话仍在振铃时清除 acting，显示错误以便重试。
                (_state.value as? IncomingCallState.Ringing)
                    ?.takeIf { it.payload.callId == callId }
                    ?.let {
                        // This also clears a reject in flight, so it can be retried.
                        _state.value = it.copy(acting = null, message = result.message ?: "网络异常，请重试")
                    }
            }
            is Resource.Loading -> Unit
        }
    }

    /**
     * Merges the server's view of a call into the surface, holding the lock throughout.
     */
    private fun applyAuthority(
        callId: String,
        authority: CallStateResponse,
        fromActingFlow: Boolean = false,
    ) {
        synchronized(lock) {
            val current = _state.value
            if (current is IncomingCallState.Ended) {
                val old = current.payload ?: return
                // Recovery from Ended is left to AcceptAuthorityRecoveryDecision. It gets the
                // identity match, the accepted status, whether this device accepted, and whether a
                // terminal version is stored for the UUID.
                if (!AcceptAuthorityRecoveryDecision.shouldAdoptFromEnded(
                        old.callId == callId &&
                            authority.call_id == callId &&
                            authority.call_uuid == old.callUuid,
                        authority.status == 1,
                        authority.accepted_by_this_device,
                        terminalControlVersions.containsKey(old.callUuid),
                    )
                ) {
                    return
                }
                // 本地已结束但服务端确认本设备已接听：恢复为 Accepted。
                deadlineJob?.cancel()
                deadlineJob = null
                notification.cancel(old.callUuid, old.callId)
                _state.value = IncomingCallState.Accepted(old)
                L.w("CALL-PUSH: accept authority recovered from local Ended callUuid=${old.callUuid}")
                return
            }
            // There is no Ringing surface for this call here.
            val ringing = (current as? IncomingCallState.Ringing)?.takeIf { it.payload.callId == callId } ?: run {
                // 本地已不再振铃，但服务端确认本设备已接听：挂断这通无人接管的通话。
                if (fromActingFlow && authority.status == 1 &&
                    authority.accepted_by_this_device
                ) {
                    L.w("CALL-PUSH: committed accept abandoned locally, hanging up callId=$callId")
                    applicationScope.launch { repository.act(callId, "hangup") }
                }
                return
            }
            // A server record for another call, or with a role other than callee, ends the
            // surface.
            if (authority.call_id != callId || authority.call_uuid != ringing.payload.callUuid ||
                authority.role != "callee"
            ) {
                finishLocked(ringing.payload.callId, ringing.payload.callUuid, "通话已结束")
                return
            }
            // A server record older than the held payload is ignored, for example server version 1
            // while version 2 is held.
            if (authority.event_version < ringing.payload.eventVersion) return
            val payload = ringing.payload.withAuthority(
                callerId = authority.peer_info.user_id,
                callerName = authority.peer_info.nickname,
                callerAvatarStorageKey = authority.peer_info.avatar_storage_key,
                callType = authority.call_type,
                ringDeadlineAt = authority.ring_deadline_at,
                serverTime = authority.server_time,
                eventVersion = authority.event_version,
            )

            if (authority.status == 0 &&
                authority.state == "ringing"
            ) {
                // Keeps a ringing report sent before the user acted from cancelling an accept or
                // reject in flight.
                if (ringing.acting != null && !fromActingFlow) {
                    L.d("CALL-PUSH: stale ringing authority ignored during acting callUuid=${payload.callUuid}")
                    return
                }
                // Remaining time comes from ring_deadline_at, server_time and the local clock;
                // zero or less ends the call.
                val remaining = CallDeadline.remainingMs(
                    authority.ring_deadline_at,
                    authority.server_time,
                    System.currentTimeMillis(),
                )
                if (remaining <= 0L) {
                    finishLocked(payload.callId, payload.callUuid, "通话已结束")
                } else {
                    if (fromActingFlow) {
                        // 服务端仍在振铃，说明接听未生效，释放本次准备的前台服务。
                        releaseForegroundLocked("accept_not_committed")
                    }
                    // A new Ringing built from the refreshed payload replaces the one holding
                    // acting, and the notification is shown again with the new caller details and
                    // time.
                    _state.value = IncomingCallState.Ringing(payload, remaining)
                    scheduleDeadlineLocked(payload.callId, payload.callUuid, remaining)
                    notification.show(payload, remaining)
                }
            } else if (authority.status == 1 &&
                authority.accepted_by_this_device
            ) {
                // Accepted by this device: the timer and notification go, and the foreground
                // ticket stays held for the call.
                deadlineJob?.cancel()
                notification.cancel(payload.callUuid, payload.callId)
                _state.value = IncomingCallState.Accepted(payload)
            } else {
                // Any other status or state ends the surface, including status 1 accepted on
                // another device.
                finishLocked(payload.callId, payload.callUuid, "通话已结束")
            }
        }
    }

    /**
     * Starts the single ring-deadline timer. When it fires, it checks that the call is still a
     * Ringing with nothing in flight, fetches the server state outside the lock and checks again.
     * RingDeadlineExpiryDecision then chooses between skipping, applying the server answer, ending
     * as terminal, and ending as a local no-answer timeout.
     */
    private fun scheduleDeadlineLocked(callId: String, callUuid: String, remainingMs: Long) {
        deadlineJob?.cancel()
        deadlineJob = applicationScope.launch {
            delay(remainingMs)
            // Skips before fetching if the call was replaced or ended, or has an accept or reject
            // in flight.
            val preFlightGuard = synchronized(lock) {
                (_state.value as? IncomingCallState.Ringing)?.takeIf {
                    hasIdentity(it.payload, callId, callUuid)
                } == null || (_state.value as? IncomingCallState.Ringing)?.acting != null
            }
            if (preFlightGuard) return@launch
            val authorityResult = repository.fetchState(callId)
            // Only ended and denied codes count as terminal errors; every other error, and
            // Loading, counts as transient.
            val fetched = when (authorityResult) {
                is Resource.Success ->
                    RingDeadlineExpiryDecision.Fetch.SUCCESS
                is Resource.Error ->
                    if (
                        authorityResult.code == CALL_ENDED ||
                        authorityResult.code == CALL_DENIED
                    ) {
                        RingDeadlineExpiryDecision.Fetch.ERROR_TERMINAL
                    } else {
                        RingDeadlineExpiryDecision.Fetch.ERROR_TRANSIENT
                    }
                is Resource.Loading ->
                    RingDeadlineExpiryDecision.Fetch.ERROR_TRANSIENT
            }
            // Checked again because the state may have moved during the fetch.
            val stillRinging = synchronized(lock) {
                (_state.value as? IncomingCallState.Ringing)?.takeIf {
                    hasIdentity(it.payload, callId, callUuid) && it.acting == null
                } != null
            }
            when (RingDeadlineExpiryDecision.decide(stillRinging, fetched)) {
                RingDeadlineExpiryDecision.Outcome.SKIP -> Unit
                RingDeadlineExpiryDecision.Outcome.APPLY_AUTHORITY ->
                    applyResult(callId, authorityResult)
                RingDeadlineExpiryDecision.Outcome.FINISH_TERMINAL -> synchronized(lock) {
                    finishLocked(callId, callUuid, "通话已结束")
                }
                RingDeadlineExpiryDecision.Outcome.LOCAL_TIMEOUT_INVITE_VERSION -> synchronized(lock) {
                    // 仍有同身份 payload 时沿用其事件版本，否则退回 1。
                    val version = currentPayloadLocked()
                        ?.takeIf { hasIdentity(it, callId, callUuid) }
                        ?.eventVersion ?: 1
                    // Publishes the invite's own version instead of the default 3.
                    finishLocked(callId, callUuid, "无人接听", version)
                }
            }
        }
    }

    /** 必须已持有 [lock]。 */
    private fun finishLocked(callId: String, callUuid: String, message: String, publishVersion: Int = TERMINAL_EVENT_VERSION) {
        // Does nothing unless the held payload, in any non-Idle state, matches both id and UUID.
        val payload = currentPayloadLocked()?.takeIf { hasIdentity(it, callId, callUuid) } ?: return
        releaseForegroundLocked("incoming_ended")
        deadlineJob?.cancel()
        deadlineJob = null
        notification.cancel(payload.callUuid, payload.callId)
        _state.value = IncomingCallState.Ended(payload, message)
        // The published signal carries no client call id.
        terminationBus.publish(CallTerminationSignal(callId, publishVersion, message))
        L.d("CALL-PUSH: local surface ended callUuid=$callUuid reason=$message v=$publishVersion")
    }

    /** 必须已持有 [lock]。 */
    private fun currentPayloadLocked(): CallPushPayload? = when (val current = _state.value) {
        is IncomingCallState.Ringing -> current.payload
        is IncomingCallState.Accepted -> current.payload
        is IncomingCallState.Ended -> current.payload
        IncomingCallState.Idle -> null
    }

    /**
     * Keeps the highest control version per UUID, so a later lower control never lowers the bar;
     * it uses the same 32-entry eviction as the tombstones.
     */
    private fun rememberTerminalControlLocked(control: CallControlPayload) {
        val old = terminalControlVersions[control.callUuid] ?: 0
        terminalControlVersions[control.callUuid] = maxOf(old, control.eventVersion)
        while (terminalControlVersions.size > MAX_TERMINAL_CONTROLS) {
            terminalControlVersions.remove(terminalControlVersions.keys.first())
        }
    }

    private companion object {
        /**
         * Accept reconciliation makes 3 state reads, 500 ms apart.
         */
        const val ACCEPT_RECONCILE_ATTEMPTS = 3
        const val ACCEPT_RECONCILE_DELAY_MS = 500L
        const val MAX_TERMINAL_CONTROLS = 32
        /**
         * Server error codes treated as terminal for the call.
         */
        const val CALL_ENDED = 600005
        const val CALL_DENIED = 600006
        // 本地结束来电时默认发布的终止事件版本。
        const val TERMINAL_EVENT_VERSION = 3
    }
}

/*
 * Keeps each account's local Room data in step with the server. Cold start takes a timeline anchor
 * and loads snapshots, warm start and reconnect page through GET user/sync, and realtime events
 * are applied one seq at a time by commitTimelineEvent under timelineCommitMutex, with
 * out-of-order ones parked in gapBuffer and replayed by drainGapBuffer. Most write paths carry the
 * AccountEpochSnapshot they started with and call ensureTimelineOwner before writing, so work for
 * a switched or signed-out account ends by cancellation. Outgoing messages become SENDING rows
 * with a local client id, are sent through WsManager or queued in startupSends, and turn SENT on
 * the type-3 ack or fail on a timeout. Owner-scoped Flows and per-type SharedFlows carry results
 * to the UI.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.data.local.entity.DeletedMessageEntity
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.ConversationDto
import com.example.ppim.data.remote.dto.FavoriteListItem
import com.example.ppim.data.remote.dto.FriendRequestDto
import com.example.ppim.data.remote.dto.GlobalSearchResponse
import com.example.ppim.data.remote.dto.GroupInviteListResponse
import com.example.ppim.data.remote.dto.MentionMemberPage
import com.example.ppim.data.remote.dto.MessageDto
import com.example.ppim.data.remote.dto.MessageHistoryResponse
import com.example.ppim.data.remote.dto.MessageReadersResponse
import com.example.ppim.data.remote.dto.toEntities
import com.example.ppim.data.remote.dto.toEntity
import com.example.ppim.data.remote.dto.toGroupInviteEventEntity
import com.example.ppim.data.remote.ws.FriendRequestEvent
import com.example.ppim.data.remote.ws.ReadReportRequest
import com.example.ppim.data.remote.ws.SendMessageRequest
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.ui.components.InAppBannerData
import com.example.ppim.ui.components.InAppBannerManager
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.L
import com.example.ppim.util.MessageContentHelper
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 消息核心仓库：冷/热启动同步进 Room、时间线（gap 缓冲、账号代次校验）、发送（待发、超时、重试）、
 * 已读状态、界面收集的数据流，以及 WsEventCollector 分发来的 WebSocket 事件处理。
 *
 * 所有本地读写都按账号（ownerId）隔离；异步工作都带着发起时的 [AccountEpochSnapshot]，账号代次
 * 变化后由 [ensureTimelineOwner] 以取消的方式中止。
 */
@Singleton
class ChatRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    private val databaseProvider: DatabaseProvider,
    internal val wsManager: WsManager,
    internal val accountManager: AccountManager,
    internal val authRepository: AuthRepository,
    internal val gson: Gson,
    internal val notificationHelper: NotificationHelper,
    private val appLifecycleObserver: AppLifecycleObserver,
    private val activeConversationTracker: ActiveConversationTracker,
    private val configManager: ConfigManager,
    private val networkStatusSignals: NetworkStatusSignals,
    private val systemNoticeManager: SystemNoticeManager,
) {
    /** A queued send waiting for the socket to come up during startup. */
    internal data class StartupSend(
        val messageId: String,
        val owner: AccountEpochSnapshot,
        val request: SendMessageRequest,
        val generation: Long,
    )

    /** Type 110: dynamic post lifecycle events. */
    data class DynamicPostWsEvent(
        val recipientUserId: Int,
        val action: String,
        val dynamicPostId: String?,
        val version: Long,
        val authorId: Long?,
        val liked: Boolean?,
    )

    /** Type 111: interactions on a dynamic post (likes, comments). */
    data class DynamicPostInteractionWsEvent(
        val recipientUserId: Int,
        val dynamicPostId: String,
        val liked: Boolean?,
        val commentId: String?,
    )

    /** Type 208: a friend relation changed (blocked, unblocked, deleted). */
    data class FriendRelationWsEvent(
        val recipientUserId: Int,
        val friendId: Long?,
        val action: String,
    )

    /** Type 109: favorites changed on another device. */
    data class FavoriteWsEvent(
        val action: String,
        val favoriteId: String,
        val item: FavoriteListItem?,
    )

    companion object {
        /**
         * Default wait for a send ack, copied into messageSendTimeoutMillis.
         */
        private const val MESSAGE_SEND_TIMEOUT_MS = 15_000L
        /**
         * Items requested per GET user/sync page in syncTimelineInternal.
         */
        private const val SYNC_PAGE_LIMIT = 50
        /**
         * Messages per page for history loads and for the first fetch of a conversation.
         */
        private const val HISTORY_PAGE_LIMIT = 30
        /**
         * Recent messages requested per conversation when a snapshot includes messages; 0 is sent
         * otherwise.
         */
        private const val SNAPSHOT_MSG_LIMIT = 20
    }

    internal val TIMELINE_RECOVERY_MAX_DELAY_MS = 60_000L

    /**
     * SupervisorJob keeps one failed background job from cancelling the recovery, reconciliation
     * and startup-send work that shares the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ==================== 依赖 ====================

    internal val api get() = dynamicRetrofitFactory.resolveApiService()
    internal val messageDao get() = databaseProvider.messageDao()
    internal val conversationDao get() = databaseProvider.conversationDao()
    internal val friendDao get() = databaseProvider.friendDao()
    internal val groupDao get() = databaseProvider.groupDao()
    internal val pinnedMessageDao get() = databaseProvider.pinnedMessageDao()
    internal val deletedMessageDao get() = databaseProvider.deletedMessageDao()
    internal val userSettingDao get() = databaseProvider.userSettingDao()
    private val friendRequestDao get() = databaseProvider.friendRequestDao()
    private val groupInviteDao get() = databaseProvider.groupInviteDao()

    /**
     * Falls back to 0 when signed out, while userId below falls back to -1.
     */
    val myUserId: Int get() = accountManager.getUserId() ?: 0

    /** -1 when no account is signed in. */
    val userId: Int get() = accountManager.getUserId() ?: -1

    private fun currentOwner(): AccountEpochSnapshot? = accountManager.getAccountEpochSnapshot()

    private fun isOwnerActive(owner: AccountEpochSnapshot): Boolean =
        accountManager.isCurrentAccountEpoch(owner.userId, owner.epoch)

    // ==================== 时间线状态 ====================

    internal val timelineCommitMutex = Mutex()
    /**
     * Guarded by synchronized(gapBuffer). It can hold events of several owners until
     * drainGapBuffer prunes the ones that are no longer current.
     */
    internal val gapBuffer = mutableListOf<WsManager.WsEventEnvelope>()
    internal var gapSyncJob: Job? = null
    internal var lastGapSyncTime = 0L
    /**
     * Receives isOwnerActive so it can tell whether a sync's owner is still the current account.
     */
    internal val syncCoordinator = TimelineSyncCoordinator(::isOwnerActive)
    private var timelineRecoveryJob: Job? = null

    /**
     * An in-memory claim that lets only one ensureInitialMessages per conversation run in this
     * process. The claim is released when the fetch fails.
     */
    internal val fetchedInitialConvIds: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf())
    internal val memberCacheUpdateTimes = MemberCacheUpdateTimes()
    /**
     * Lists are stored newest first by seq. Entries are dropped when a conversation is deleted or
     * cleared.
     */
    internal val messagePreloadCache: MutableMap<Int, List<MessageEntity>> = Collections.synchronizedMap(mutableMapOf())
    /**
     * add() returning true marks the first reconciliation for an owner epoch. Later calls in this
     * process skip it.
     */
    internal val startupReconciledOwners: MutableSet<AccountEpochSnapshot> = Collections.synchronizedSet(mutableSetOf())

    /**
     * The job and the user and epoch it was started for, compared to avoid restarting the same
     * observation.
     */
    internal var wsObservationJob: Job? = null
    internal var wsObservationUserId: Int? = null
    internal var wsObservationEpoch: Long? = null

    // ==================== 发送状态 ====================

    /** Send timeout; a field so tests can shorten it. */
    internal var messageSendTimeoutMillis = MESSAGE_SEND_TIMEOUT_MS
    /**
     * When the timeout fires for a still-active owner, MessageSendTimeoutUpdate handles that
     * client id. Exceptions from it go to onFailure.
     */
    internal val messageSendTimeoutCoordinator = MessageSendTimeoutCoordinator(
        scope = scope,
        isOwnerActive = ::isOwnerActive,
        onTimeout = { owner, messageId -> MessageSendTimeoutUpdate(this, messageId, owner)() },
        onFailure = { owner, messageId, e -> L.e("CHAT-SEND timeout update failed ${owner.userId} $messageId", e) },
    )
    internal val startupSendMutex = Mutex()
    /**
     * Insertion order is kept, so flushStartupSendsLocked sends queued frames in the order they
     * were queued. Entries are keyed by client id, and startupSendMutex guards every shown access.
     */
    internal val startupSends = LinkedHashMap<String, StartupSend>()
    /**
     * Stamps each queued send with a rising number, so cancelStartupSends can fail only the
     * entries queued up to a captured point.
     */
    private val startupSendGeneration = AtomicLong(0L)

    // ==================== 事件流 ====================

    internal val _hasSyncIssue = MutableStateFlow(false)
    /**
     * Holds one undelivered message; tryEmit drops further ones until a collector takes it.
     */
    internal val _warmStartError = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val warmStartError: SharedFlow<String> = _warmStartError.asSharedFlow()
    internal val _systemToastEvent = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val systemToastEvent: SharedFlow<String> = _systemToastEvent.asSharedFlow()
    internal val _sendFailureEvent = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val sendFailureEvent: SharedFlow<String> = _sendFailureEvent.asSharedFlow()
    internal val _timelineAuthoritativeRefresh = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val timelineAuthoritativeRefresh: SharedFlow<Unit> = _timelineAuthoritativeRefresh.asSharedFlow()
    /**
     * Emitted by initializeCold on failure with the owner that should be retried. One slot, so a
     * second failure before collection is dropped.
     */
    private val _coldStartRetryRequired = MutableSharedFlow<AccountEpochSnapshot>(extraBufferCapacity = 1)
    val coldStartRetryRequired: SharedFlow<AccountEpochSnapshot> = _coldStartRetryRequired.asSharedFlow()
    private val _favoriteEvent = MutableSharedFlow<FavoriteWsEvent>(extraBufferCapacity = 16)
    val favoriteEvent: SharedFlow<FavoriteWsEvent> = _favoriteEvent.asSharedFlow()
    private val _dynamicPostEvent = MutableSharedFlow<DynamicPostWsEvent>(extraBufferCapacity = 16)
    val dynamicPostEvent: SharedFlow<DynamicPostWsEvent> = _dynamicPostEvent.asSharedFlow()
    private val _dynamicPostInteractionEvent = MutableSharedFlow<DynamicPostInteractionWsEvent>(extraBufferCapacity = 16)
    val dynamicPostInteractionEvent: SharedFlow<DynamicPostInteractionWsEvent> = _dynamicPostInteractionEvent.asSharedFlow()
    private val _friendRequestEvent = MutableSharedFlow<FriendRequestEvent>(extraBufferCapacity = 16)
    @get:JvmName("friendRequestEventValue")
    val friendRequestEvent: SharedFlow<FriendRequestEvent> = _friendRequestEvent.asSharedFlow()
    private val _friendRelationChangedEvent = MutableSharedFlow<FriendRelationWsEvent>(extraBufferCapacity = 16)
    @get:JvmName("friendRelationChangedEventValue")
    val friendRelationChangedEvent: SharedFlow<FriendRelationWsEvent> = _friendRelationChangedEvent.asSharedFlow()
    private val _friendProfileChangedEvent = MutableSharedFlow<Int>(extraBufferCapacity = 16)
    val friendProfileChangedEvent: SharedFlow<Int> = _friendProfileChangedEvent.asSharedFlow()
    private val _groupMemberRoleChangedEvent = MutableSharedFlow<GroupMemberRoleChangeEvent>(extraBufferCapacity = 16)
    val groupMemberRoleChangedEvent: SharedFlow<GroupMemberRoleChangeEvent> = _groupMemberRoleChangedEvent.asSharedFlow()
    private val _groupMemberProfileChangedEvent = MutableSharedFlow<Int>(extraBufferCapacity = 16)
    val groupMemberProfileChangedEvent: SharedFlow<Int> = _groupMemberProfileChangedEvent.asSharedFlow()
    private val _groupSettingsChangedEvent = MutableSharedFlow<Int>(extraBufferCapacity = 16)
    val groupSettingsChangedEvent: SharedFlow<Int> = _groupSettingsChangedEvent.asSharedFlow()

    /** Re-subscribes to the DAO of whichever account is current. */
    private fun <T> ownerFlow(block: (Int) -> Flow<T>): Flow<T> =
        accountManager.activeAccountEpoch.flatMapLatest { owner ->
            if (owner == null) emptyFlow() else block(owner.userId)
        }

    val allConversations: Flow<List<ConversationWithOnlineStatus>> =
        ownerFlow { conversationDao.getAllConversationsWithOnlineStatus(it) }
    /**
     * A null sum, as when there are no conversations, is reported as 0.
     */
    val totalUnreadCount: Flow<Int> = ownerFlow { id -> conversationDao.getTotalUnreadCount(id).map { it ?: 0 } }
    @get:JvmName("friendRequestUnreadCountValue")
    val friendRequestUnreadCount: Flow<Int> = ownerFlow { friendRequestDao.getUnhandledCount(it, it) }
    @get:JvmName("groupInviteUnreadCountValue")
    val groupInviteUnreadCount: Flow<Int> = ownerFlow { groupInviteDao.getUnhandledCount(it) }
    val incomingGroupInvites: Flow<List<GroupInviteEntity>> = ownerFlow { groupInviteDao.getIncomingInvites(it) }
    val outgoingGroupInvites: Flow<List<GroupInviteEntity>> = ownerFlow { groupInviteDao.getOutgoingInvites(it) }

    fun getFriendRequestUnreadCount(): Flow<Int> = friendRequestUnreadCount
    fun getGroupInviteUnreadCount(): Flow<Int> = groupInviteUnreadCount
    fun getFriendRequestEvent(): SharedFlow<FriendRequestEvent> = friendRequestEvent
    fun getFriendRelationChangedEvent(): SharedFlow<FriendRelationWsEvent> = friendRelationChangedEvent

    init {
        // The collectors start with the singleton. Account switches and logouts are therefore seen
        // whether or not any screen observes this repository.
        scope.launch { accountManager.accountSwitchedEvent.collect(AccountSwitchCollector(this@ChatRepository)) }
        scope.launch { accountManager.logoutEvent.collect(LogoutCollector(this@ChatRepository)) }
        scope.launch { accountManager.activeAccountEpoch.filterNotNull().collect(StartupSendOwnerCollector(this@ChatRepository)) }
        observeUnreadReconciliation()
    }

    /** Reconciles unread counts each time the app returns to the foreground. */
    private fun observeUnreadReconciliation() {
        scope.launch {
            // The collector chain receives the inverted flag, which is true while the app is in
            // the background.
            appLifecycleObserver.isAppInForeground.map { !it }.collect(
                UnreadFilterCollector(UnreadReconciliationCollector(this@ChatRepository))
            )
        }
    }

    // ==================== 账号代次与时间线 ====================

    /**
     * Throws a [CancellationException] when [userId]/[epoch] is no longer the current account,
     * so work started for an old owner stops without writing.
     */
    internal fun ensureTimelineOwner(userId: Int, epoch: Long, earliestSeq: Int, latestSeq: Long) {
        // The type and seq arguments only appear in the message. They do not affect the check.
        if (!accountManager.isCurrentAccountEpoch(userId, epoch)) {
            throw CancellationException("Timeline owner $userId/$epoch is stale (type/seq=$earliestSeq..$latestSeq)")
        }
    }

    internal suspend fun withOwnerDatabase(owner: AccountEpochSnapshot, block: ColdStartOwnerBlock) {
        // The block runs only when databaseSnapshotForActiveOwner returns a database for this
        // owner. A stale owner ends the call by cancellation.
        databaseProvider.databaseSnapshotForActiveOwner(owner)
            ?: throw CancellationException("Database owner ${owner.userId}/${owner.epoch} is stale")
        block()
    }

    internal fun recordSyncStatus(owner: AccountEpochSnapshot, failed: Boolean = false, isColdStart: Boolean = false) {
        L.d("CHAT: sync status owner=${owner.userId}/${owner.epoch} failed=$failed cold=$isColdStart")
        // connection = false marks this as a sync result rather than a socket result.
        networkStatusSignals.record(NetworkStatusOwner(owner.userId, owner.epoch), connection = false, failed = failed)
    }

    internal suspend fun runSync(
        owner: AccountEpochSnapshot,
        kind: TimelineSyncCoordinator.Kind,
        replaceRunning: Boolean,
        block: suspend () -> Unit,
    ) = syncCoordinator.run(owner, kind, replaceRunning, block)

    /**
     * Applies one realtime event in seq order: NEXT is processed and committed, anything else is
     * reported to the caller, which buffers a GAP.
     */
    internal suspend fun commitTimelineEvent(
        ownerUserId: Int,
        ownerEpoch: Long,
        type: Int,
        json: JsonObject,
        seq: Long,
        isRealtime: Boolean,
        expectedLastMsgIds: Map<Int, String>?,
        socketGeneration: Long?,
    ): TimelineSequenceDecision = timelineCommitMutex.withLock {
        // The checks run in order: account owner first, then the socket generation. The generation
        // check applies only when a value is passed; drainGapBuffer passes null to skip it. Only
        // then is the seq classified.
        ensureTimelineOwner(ownerUserId, ownerEpoch, type, seq)
        if (socketGeneration != null && !wsManager.isCurrentEventGeneration(socketGeneration)) {
            return@withLock TimelineSequenceDecision.STALE_SOURCE
        }
        // Only NEXT writes. Any other decision returns to the caller without touching Room or the
        // watermark.
        val decision = classifyTimelineSequence(seq, accountManager.getLastSyncedSeq(ownerUserId))
        if (decision == TimelineSequenceDecision.NEXT) {
            processTimelineItem(type, seq, isRealtime, json, ownerUserId, ownerEpoch, expectedLastMsgIds ?: emptyMap())
            // After processing, the watermark must sit at this seq. Otherwise check throws
            // IllegalStateException, which leaves the mutex through withLock.
            check(watermarkCommitted(seq, ownerUserId, ownerEpoch)) { "Timeline watermark $seq not committed" }
        }
        decision
    }

    internal fun bufferGapEvent(envelope: WsManager.WsEventEnvelope) {
        synchronized(gapBuffer) {
            // Entries are deduplicated by owner, epoch and seq. A missing seq compares equal to
            // another missing seq, so at most one seq-less event per owner epoch is kept.
            val seq = envelope.json.get("seq")?.asLong
            if (gapBuffer.none { it.ownerUserId == envelope.ownerUserId && it.ownerEpoch == envelope.ownerEpoch && it.json.get("seq")?.asLong == seq }) {
                gapBuffer.add(envelope)
            }
        }
    }

    /** Replays buffered events of the current owner that now follow the watermark, in seq order. */
    internal suspend fun drainGapBuffer() {
        // The owner is taken once. If the account changes during the loop, commitTimelineEvent's
        // owner check throws cancellation and the loop ends.
        val owner = currentOwner() ?: return
        while (true) {
            val next = synchronized(gapBuffer) {
                // Each pass first drops events of other owners or epochs, so they are never
                // replayed.
                gapBuffer.removeAll { it.ownerUserId != owner.userId || it.ownerEpoch != owner.epoch }
                // The lowest seq goes first, with a missing seq counting as 0. For example,
                // buffered seqs 12, 10 and 11 replay as 10, 11, 12.
                gapBuffer.minByOrNull { it.json.get("seq")?.asLong ?: 0L }
            } ?: return
            val seq = next.json.get("seq")?.asLong ?: 0L
            val decision = commitTimelineEvent(
                owner.userId, owner.epoch, next.json.get("type")?.asInt ?: 0, next.json, seq,
                isRealtime = true, expectedLastMsgIds = next.conversationSnapshotLastMsgIds, socketGeneration = null,
            )
            // On GAP the event stays buffered and replay stops until a later drain. Any other
            // decision removes it, so it is not retried.
            if (decision == TimelineSequenceDecision.GAP) return
            synchronized(gapBuffer) { gapBuffer.remove(next) }
        }
    }

    internal fun scheduleGapSync(delayMs: Long = GAP_RETRY_MIN_DELAY_MS) {
        val owner = currentOwner() ?: return
        // Only one gap sync job runs at a time; further requests while it is active are dropped.
        if (gapSyncJob?.isActive == true) return
        gapSyncJob = scope.launch { gapSyncAfterDelay(delayMs, owner) }
    }

    /**
     * Pulls GET user/sync from [fromSeq] and commits each item in seq order. A data_lost answer
     * resets local data and runs a cold start instead.
     */
    internal suspend fun syncTimelineInternal(fromSeq: Long, isColdStart: Boolean = false, owner: AccountEpochSnapshot) {
        // Each page is requested from the highest seq seen so far. An empty page or has_more false
        // ends the loop.
        var seq = fromSeq
        while (true) {
            ensureTimelineOwner(owner.userId, owner.epoch, 0, seq)
            val response = api.syncTimeline(seq, SYNC_PAGE_LIMIT)
            val data = response.data
            // Code 0 with data is required; anything else throws with the server's message or a
            // default one.
            check(response.code == 0 && data != null) { response.msg ?: "同步失败" }
            if (data.data_lost == true) {
                L.w("CHAT: Timeline data lost at seq=$seq, resetting local data")
                syncTimelineInternal(this, owner.userId, owner, Ref.LongRef().apply { element = seq }, owner.userId)
                // After the reset, initializeCold rebuilds this owner from scratch. The remaining
                // pages of this sync are never read.
                initializeCold(owner)
                return
            }
            // Items are applied in seq order, each under the commit lock. One whose seq is not
            // above the stored watermark, for example because a realtime event already applied it,
            // is skipped but still advances seq.
            for (item in data.items.sortedWith(TimelineSeqComparator())) {
                timelineCommitMutex.withLock {
                    ensureTimelineOwner(owner.userId, owner.epoch, item.type, item.seq)
                    if (item.seq > accountManager.getLastSyncedSeq(owner.userId)) {
                        processTimelineItem(item.type, item.seq, true, item.data, owner.userId, owner.epoch, emptyMap())
                        check(watermarkCommitted(item.seq, owner.userId, owner.epoch)) { "Timeline watermark ${item.seq} not committed" }
                    }
                }
                seq = maxOf(seq, item.seq)
            }
            if (!data.has_more || data.items.isEmpty()) break
        }
        L.d("CHAT: Timeline synced to seq=$seq cold=$isColdStart")
    }

    internal suspend fun syncWithRetry(
        minSeq: Long,
        maxRetries: Int,
        initialDelay: Long,
        maxDelay: Long,
        owner: AccountEpochSnapshot,
    ): Boolean {
        var delayMs = initialDelay
        // There are maxRetries + 1 attempts, with no delay after the last one. With 5 retries,
        // 1000 ms initial and 30000 ms maximum, the waits are 1000, 2000, 4000, 8000 and 16000 ms,
        // and the sixth failure returns false.
        repeat(maxRetries + 1) { attempt ->
            try {
                runSync(owner, TimelineSyncCoordinator.Kind.WARM, false) {
                    // The start seq is read again on each attempt, so pages committed by a failed
                    // attempt are not fetched again.
                    syncTimelineInternal(maxOf(minSeq, accountManager.getLastSyncedSeq(owner.userId)), false, owner)
                }
                return true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                L.w("CHAT: Sync attempt ${attempt + 1} failed: ${e.message}")
                if (attempt == maxRetries) return false
                delay(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(maxDelay)
            }
        }
        return false
    }

    /**
     * StateFlow hands over its current value first, so this returns true at once when already
     * connected. A timeout makes withTimeoutOrNull return null, which becomes false.
     */
    internal suspend fun waitForWsConnection(timeoutMs: Long): Boolean = withTimeoutOrNull(timeoutMs) {
        wsManager.connectionState.first { it == WsManager.ConnectionState.CONNECTED }
    } != null

    internal fun scheduleTimelineRecovery(owner: AccountEpochSnapshot) {
        // Only one recovery loop runs at a time; it keeps its first owner.
        if (timelineRecoveryJob?.isActive == true) return
        timelineRecoveryJob = scope.launch {
            val retryDelayMs = Ref.LongRef().apply { element = 1_000L }
            _hasSyncIssue.value = true
            // The loop ends when the owner is no longer current or when _hasSyncIssue is cleared.
            // The delay lives in a ref that the recovery task receives and may change.
            while (isOwnerActive(owner) && _hasSyncIssue.value) {
                delay(retryDelayMs.element)
                TimelineRecoveryTask(this@ChatRepository, owner, retryDelayMs).run()
            }
        }
    }

    /** Marks sends left SENDING by a previous process as failed, once per owner. */
    internal suspend fun reconcileStuckSendingOnce(myId: Int) {
        val owner = currentOwner()?.takeIf { it.userId == myId } ?: return
        // Rows left SENDING by an earlier process are failed only on the first call for each owner
        // epoch.
        if (startupReconciledOwners.add(owner)) {
            val count = messageDao.markAllSendingAsFailed(myId)
            if (count > 0) L.d("CHAT: Marked $count stuck sending messages as failed")
        }
    }

    // ==================== 冷/热启动 ====================

    fun needsColdStart(): Boolean = accountManager.needsColdStart()

    suspend fun fullInitialization(owner: AccountEpochSnapshot) {
        FullInitializationBlock(this, owner)()
    }

    /**
     * 冷启动：先开 WS 缓冲并取得时间线锚点，再拉会话快照、好友、群等进 Room，
     * 锚点持久化后放出缓冲事件。失败时通知 ViewModel 重试。
     */
    internal suspend fun initializeCold(owner: AccountEpochSnapshot) {
        val myUserId = owner.userId
        try {
            ensureTimelineOwner(myUserId, owner.epoch, 0, 0L)
            // Buffering starts before the anchor is read, so realtime events arriving while
            // snapshots load are held rather than applied over half-written data.
            wsManager.startBuffering(myUserId, owner.epoch)
            // A page limit of 1 is enough, since only current_max_seq is used.
            val anchorResponse = api.syncTimeline(accountManager.getLastSyncedSeq(myUserId), 1)
            val anchor = anchorResponse.data?.current_max_seq
            check(anchorResponse.code == 0 && anchor != null) { anchorResponse.msg ?: "获取同步锚点失败" }
            // The watermark is read before the snapshots load and handed to the snapshot loader.
            val localWatermark = accountManager.getLastSyncedSeq(myUserId)
            val lastMsgIds = Ref.ObjectRef<Map<Int, String>>()
            val snapshotData = Ref.ObjectRef<List<ConversationDto>>()
            // The snapshots load first, and the anchor is persisted through ColdStartAnchorCheck
            // afterwards. The snapshot loader also fills lastMsgIds.
            persistColdStartAnchorAfterSnapshots(
                anchor = anchor,
                loadSnapshots = {
                    InitializeColdWithOwner(this, owner, lastMsgIds, snapshotData, myUserId, localWatermark)()
                    InitializeColdFetchBlock(this, owner)()
                },
                persistAnchor = { ColdStartAnchorCheck(this, myUserId, owner).commit(it) },
            )
            // Buffered events are released only after the cold start is marked complete, carrying
            // each conversation's snapshot last-message id.
            check(accountManager.completeColdStart(myUserId, owner.epoch)) { "Failed to complete cold start" }
            wsManager.flushBuffer(myUserId, owner.epoch, lastMsgIds.element)
            flushPendingReadReports(owner)
            recordSyncStatus(owner, isColdStart = true)
            L.d("CHAT: [Cold Start] Complete at anchor=$anchor")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CHAT: Cold start failed", e)
            recordSyncStatus(owner, failed = true, isColdStart = true)
            // Cancellation is rethrown above and never reaches this branch. On a plain failure the
            // buffer is not flushed here; a retry through retryColdStartIfNeeded calls
            // startBuffering again, which clears it.
            _coldStartRetryRequired.tryEmit(owner)
        }
    }

    /** Returns true when no cold start is pending any more for [owner]. */
    suspend fun retryColdStartIfNeeded(owner: AccountEpochSnapshot): Boolean {
        // A stale owner returns false without trying. Otherwise the result is read back after the
        // attempt, so a failed cold start still returns false.
        if (!isOwnerActive(owner)) return false
        if (accountManager.needsColdStart(owner.userId)) initializeCold(owner)
        return !accountManager.needsColdStart(owner.userId)
    }

    suspend fun performWarmStart(owner: AccountEpochSnapshot) {
        runWarmStart(owner)
    }

    /** Continues a warm start whose socket came up only after the wait timed out. */
    internal suspend fun performWarmStartSync(owner: AccountEpochSnapshot) {
        // Up to five retries, starting at 1 s and doubling up to 30 s, from the stored watermark.
        val synced = syncWithRetry(accountManager.getLastSyncedSeq(owner.userId), 5, 1000L, 30000L, owner)
        // On failure, the recovery loop takes over. The flush below still runs, so realtime events
        // are released either way.
        if (!synced) scheduleTimelineRecovery(owner)
        // An owner change during the sync stops the call here by cancellation, before the buffer
        // is released.
        ensureTimelineOwner(owner.userId, owner.epoch, 0, accountManager.getLastSyncedSeq(owner.userId))
        wsManager.flushBuffer(owner.userId, owner.epoch)
        flushPendingReadReports(owner)
        recordSyncStatus(owner, failed = !synced)
    }

    /** Incremental sync after a reconnect; realtime events wait in the buffer meanwhile. */
    internal suspend fun syncTimelineWithBuffering(owner: AccountEpochSnapshot) {
        // Realtime events are held while sync pages commit. The finally block releases them on
        // success, failure or cancellation; flushBuffer does nothing if another owner has started
        // buffering since.
        wsManager.startBuffering(owner.userId, owner.epoch)
        try {
            runSync(owner, TimelineSyncCoordinator.Kind.WARM, false) {
                syncTimelineInternal(accountManager.getLastSyncedSeq(owner.userId), false, owner)
            }
            recordSyncStatus(owner)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CHAT: Reconnect sync failed", e)
            recordSyncStatus(owner, failed = true)
            scheduleTimelineRecovery(owner)
        } finally {
            wsManager.flushBuffer(owner.userId, owner.epoch)
        }
        // Runs after the flush, so gap events that the sync made contiguous can now be applied.
        drainGapBuffer()
    }

    /** Collects WS events and connection-ready events for the current account. */
    fun startWsObservation() {
        val owner = currentOwner() ?: return
        // A running observation for the same user and epoch is kept as it is.
        if (wsObservationJob?.isActive == true && wsObservationUserId == owner.userId && wsObservationEpoch == owner.epoch) return
        wsObservationJob?.cancel()
        wsObservationUserId = owner.userId
        wsObservationEpoch = owner.epoch
        // The lambda reads the observed user and epoch when it runs, not when it is registered, so
        // a later startWsObservation changes its target.
        wsManager.reconnectCallback = {
            val observed = wsObservationUserId?.let { id -> wsObservationEpoch?.let { AccountEpochSnapshot(id, it) } }
            ReconnectSyncTask(observed, this).run()
        }
        wsObservationJob = scope.launch {
            // Both collectors are children of wsObservationJob, so one cancel stops events and
            // connection-ready handling together.
            launch { wsManager.events.collect(WsEventCollector(this@ChatRepository)) }
            launch { wsManager.connectionReadyEvents.collect(WsConnectionCollector(this@ChatRepository)) }
        }
    }

    suspend fun stopSyncForLogoutAndJoin(owner: AccountEpochSnapshot) {
        // join waits until the running sync has actually stopped before logout continues.
        syncCoordinator.cancelForOwnerAndJoin(owner)
        messageSendTimeoutCoordinator.cancelForUserThroughEpochAndJoin(owner.userId, owner.epoch)
        gapSyncJob?.cancel()
        timelineRecoveryJob?.cancel()
        // Observation started for a different owner epoch is left running.
        if (wsObservationUserId == owner.userId && wsObservationEpoch == owner.epoch) {
            wsObservationJob?.let { it.cancel(); it.join() }
            wsObservationUserId = null
            wsObservationEpoch = null
        }
    }

    suspend fun cancelMessageSendTimeoutsForRemovalAndJoin(ticket: AccountEpochSnapshot) {
        messageSendTimeoutCoordinator.cancelForUserThroughEpochAndJoin(ticket.userId, ticket.epoch)
    }

    fun clearMemoryCache() {
        messagePreloadCache.clear()
        fetchedInitialConvIds.clear()
        synchronized(memberCacheUpdateTimes) { memberCacheUpdateTimes.clear() }
        synchronized(gapBuffer) { gapBuffer.clear() }
    }

    // ==================== 快照拉取 ====================

    internal suspend fun requestConversationSnapshot(includeMessages: Boolean, owner: AccountEpochSnapshot): List<ConversationDto> {
        ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
        // includeMessages asks for 20 recent messages per conversation; otherwise 0 is sent.
        val response = api.getConversations(if (includeMessages) SNAPSHOT_MSG_LIMIT else 0)
        val data = response.data
        check(response.code == 0 && data != null) { response.msg ?: "获取会话列表失败" }
        return data
    }

    /**
     * Stores the conversation list (hidden ones dropped) and its recent messages and pins;
     * returns each conversation's last message id. Takes no commit lock: timeline events call it
     * while they hold it.
     */
    internal suspend fun applyConversationSnapshot(
        snapshot: List<ConversationDto>,
        rebuildServerMessageCache: Boolean,
        owner: AccountEpochSnapshot,
        replaceConversations: Boolean,
    ): Map<Int, String> {
        val myUserId = owner.userId
        ensureTimelineOwner(myUserId, owner.epoch, 0, 0L)
        val visible = snapshot.filter { it.is_hidden != true }
        // The list carries no mention mark: one this device holds stays while the conversation is unread.
        val marked = conversationDao.getUnreadSnapshotPositions(myUserId).filter { it.hasMentionMe }.map { it.id }.toSet()
        // With replaceConversations, every row of this owner is deleted first, so conversations
        // missing from the snapshot disappear. Without it, rows absent from the snapshot stay.
        if (replaceConversations) conversationDao.deleteAll(myUserId)
        // A mention mark survives only if it was set locally and the server still counts unread.
        // For example, a marked conversation that arrives with unread_count 0 loses the mark.
        conversationDao.insertConversations(visible.map { it.toEntity(myUserId).copy(hasMentionMe = it.id in marked && it.unread_count > 0) })
        visible.forEach { conv ->
            conv.pinned_messages?.let { pins ->
                pinnedMessageDao.replacePinnedMessages(conv.id, myUserId, pins.map { it.toEntity(myUserId, conv.id) })
            }
        }
        val preloaded = LinkedHashMap<Int, List<MessageEntity>>()
        val systemCards = mutableListOf<MessageDto>()
        // The writer gets the tombstoned ids and the recall-replacement ids so it can leave those
        // messages out. It fills preloaded and systemCards for the two steps below.
        ConversationSnapshotWriter(
            this, myUserId, owner, rebuildServerMessageCache, visible,
            deletedMessageDao.getAllDeletedMessageIds(myUserId).toSet(),
            messageDao.getRecallReplacementIds(myUserId).toSet(),
            preloaded, systemCards,
        ).write()
        preloaded.forEach { (convId, msgs) -> messagePreloadCache[convId] = msgs.sortedByDescending { it.seq } }
        // System cards are handed on only after the write has finished, each with this owner's
        // epoch.
        systemCards.forEach { systemNoticeManager.handleSystemCard(it.content.asJsonObject, it.id, myUserId, owner.epoch) }
        // Conversations without last_msg_id are absent from the returned map.
        return visible.mapNotNull { conv -> conv.last_msg_id?.let { conv.id to it } }.toMap()
    }

    internal suspend fun fetchConversationsForOwner(freshReset: Boolean, epoch: AccountEpochSnapshot) {
        // One flag drives three choices: whether to include recent messages, whether to rebuild
        // the server message cache, and whether to replace all conversation rows.
        applyConversationSnapshot(requestConversationSnapshot(freshReset, epoch), freshReset, epoch, freshReset)
    }

    /** Opens the owner's realtime channel; its events wait in the buffer until the cold start ends. */
    internal fun subscribeOwner(userId: Int, epoch: Long) {
        // Buffering starts before connect(), so even the first events after the socket opens are
        // held.
        wsManager.startBuffering(userId, epoch)
        wsManager.connect()
    }

    internal suspend fun fetchGroupList(owner: AccountEpochSnapshot) {
        val response = api.getGroupList()
        // A missing body or a non-zero code returns quietly without error, and the stored groups
        // stay as they were.
        val groups = response.data ?: return
        if (response.code != 0) return
        ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
        groupDao.replaceGroupSnapshot(owner.userId, groups.map { it.toEntity(owner.userId) })
    }

    internal suspend fun fetchUserProfileForOwner(owner: AccountEpochSnapshot) {
        val response = api.getMyProfile()
        val me = response.data ?: return
        if (response.code != 0) return
        // The profile is written only if the owner epoch is still current; otherwise the block is
        // skipped without error.
        accountManager.runIfCurrentAccountEpoch(owner.userId, owner.epoch) {
            accountManager.updateProfile(
                nickname = me.nickname, phone = me.phone, sex = me.sex, birthday = me.birthday,
                description = me.description, dynamicPostEnabled = me.dynamic_post_enabled,
            )
            accountManager.updateAvatarStorageKey(owner.userId, me.avatar_storage_key)
        }
    }

    suspend fun fetchUserProfile() {
        val owner = currentOwner() ?: return
        try {
            fetchUserProfileForOwner(owner)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CHAT: fetchUserProfile failed", e)
        }
    }

    internal suspend fun fetchFriendRequests(owner: AccountEpochSnapshot) {
        val response = api.getFriendRequests()
        val data = response.data ?: return
        if (response.code != 0) return
        ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
        // Received requests are stored with true and sent ones with false, replacing all of this
        // owner's rows at once.
        friendRequestDao.replaceAll(
            owner.userId,
            data.received.map { it.toEntity(owner.userId, true) } + data.sent.map { it.toEntity(owner.userId, false) },
        )
    }

    internal suspend fun fetchGroupInvites(owner: AccountEpochSnapshot) {
        val response = api.getGroupInviteList()
        val data = response.data ?: return
        if (response.code != 0) return
        ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
        groupInviteDao.replaceAll(owner.userId, data.toEntities(owner.userId))
    }

    internal suspend fun fetchFriendListAndBlacklist(owner: AccountEpochSnapshot) {
        val friends = friendSnapshot()
        val blocks = blockSnapshot()
        // Both lists must succeed; otherwise this throws with the first available message and
        // nothing is replaced.
        check(friends.code == 0 && blocks.code == 0) { friends.msg ?: blocks.msg ?: "获取好友列表失败" }
        ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
        // Friends and blocked users are merged into one relationship snapshot that replaces the
        // stored one.
        friendDao.replaceRelationshipSnapshot(
            owner.userId,
            mergeRelationshipSnapshot(
                friends.data.orEmpty().map { it.toEntity(owner.userId) },
                blocks.data.orEmpty().map { it.toEntity(owner.userId, isBlocked = true) },
            ),
        )
    }

    internal suspend fun syncFriendPresence() {
        val myId = accountManager.getUserId() ?: return
        syncFriendPresence(api.getFriendPresence(), this, myId)
    }

    /** Pinned/muted marks come with the conversation list. */
    suspend fun fetchConversationMarks(userId: Int) {
        // Runs only when the current owner is the given user. It neither includes messages nor
        // replaces rows.
        val owner = currentOwner()?.takeIf { it.userId == userId } ?: return
        fetchConversationsForOwner(false, owner)
    }

    suspend fun fetchAndSyncGroups() {
        fetchGroupList(currentOwner() ?: return)
    }

    suspend fun refreshGroupInvites(): Resource<GroupInviteListResponse> = try {
        val owner = currentOwner() ?: return Resource.Error("用户未登录")
        val response = api.getGroupInviteList()
        val data = response.data
        if (response.code == 0 && data != null) {
            ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
            // A refresh replaces all invites, whereas loadMoreGroupInvites upserts so earlier
            // pages stay.
            groupInviteDao.replaceAll(owner.userId, data.toEntities(owner.userId))
            Resource.Success(data)
        } else {
            Resource.Error(response.msg ?: "获取群邀请失败", code = response.code)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.toResourceError()
    }

    suspend fun loadMoreGroupInvites(isIncoming: Boolean, beforeId: Int?): Resource<GroupInviteListResponse> = try {
        val owner = currentOwner() ?: return Resource.Error("用户未登录")
        // Incoming pages page by receivedBeforeId and outgoing ones by sentBeforeId. A null id
        // asks for the first page.
        val response = if (isIncoming) {
            api.getGroupInviteList(direction = "received", receivedBeforeId = beforeId)
        } else {
            api.getGroupInviteList(direction = "sent", sentBeforeId = beforeId)
        }
        val data = response.data
        if (response.code == 0 && data != null) {
            ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
            groupInviteDao.upsertAll(data.toEntities(owner.userId))
            Resource.Success(data)
        } else {
            Resource.Error(response.msg ?: "获取群邀请失败", code = response.code)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.toResourceError()
    }

    // ==================== 会话 ====================

    suspend fun getAllConversationsOnce(): List<ConversationWithOnlineStatus> {
        val myId = accountManager.getUserId() ?: return emptyList()
        return conversationDao.getAllConversationsWithOnlineStatusOnce(myId)
    }

    fun observeConversation(convId: Int): Flow<ConversationEntity?> = ownerFlow { conversationDao.observeConversation(convId, it) }

    suspend fun getConversation(convId: Int): ConversationEntity? {
        val myId = accountManager.getUserId() ?: return null
        return conversationDao.getConversation(convId, myId)
    }

    suspend fun getConversationIdByPeerId(peerId: Int): Int? =
        accountManager.getUserId()?.let { conversationDao.getConversationIdByPeerId(peerId, it) }

    suspend fun getConversationIdByGroupId(groupId: Int): Int? =
        accountManager.getUserId()?.let { conversationDao.getConversationIdByGroupId(groupId, it) }

    /** Returns (convId, convType) of the started conversation. */
    suspend fun startConversation(peerId: Int? = null, groupId: Int? = null): Resource<Pair<Int, Int>> = try {
        val owner = currentOwner() ?: return Resource.Error("用户未登录")
        // Only the ids that were given are sent; with both null the body is empty.
        val body = buildMap<String, Any> {
            peerId?.let { put("peer_id", it) }
            groupId?.let { put("group_id", it) }
        }
        val response = api.startConversation(body)
        val conv = response.data
        if (response.code == 0 && conv != null) {
            ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
            // The row is inserted only when it is not stored yet, so local fields of an existing
            // conversation are not overwritten.
            if (!conversationDao.exists(conv.id, owner.userId)) conversationDao.insertConversation(conv.toEntity(owner.userId))
            Resource.Success(conv.id to conv.conv_type)
        } else {
            Resource.Error(response.msg ?: "创建对话失败", code = response.code)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.toResourceError()
    }

    /** Runs a conversation action on the server, then [onSuccess] locally for the same owner. */
    private fun conversationAction(
        body: Map<String, Any>,
        call: suspend (Map<String, Any>) -> com.example.ppim.data.remote.dto.ApiResponse<*>,
        onSuccess: suspend (AccountEpochSnapshot) -> Unit,
    ): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        val result = try {
            // The owner is captured before the request, so a switch during the call stops
            // onSuccess through the cancellation from ensureTimelineOwner.
            val owner = currentOwner() ?: throw IllegalStateException("用户未登录")
            val response = call(body)
            if (response.code == 0) {
                ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
                onSuccess(owner)
                Resource.Success(Unit)
            } else {
                Resource.Error(response.msg ?: "操作失败", code = response.code)
            }
        } catch (e: CancellationException) {
            // Cancellation leaves the flow as an exception instead of becoming an error result.
            throw e
        } catch (e: Exception) {
            e.toResourceError()
        }
        emit(result)
    }

    fun pinConversation(convId: Int, pinned: Boolean): Flow<Resource<Unit>> =
        conversationAction(mapOf("conv_id" to convId, "pinned" to pinned), { api.pinConversation(it) }) { owner ->
            conversationDao.updatePinned(convId, owner.userId, pinned, if (pinned) System.currentTimeMillis() else null)
        }

    fun muteConversation(convId: Int, muted: Boolean): Flow<Resource<Unit>> =
        conversationAction(mapOf("conv_id" to convId, "muted" to muted), { api.muteConversation(it) }) { owner ->
            conversationDao.updateIsMuted(convId, owner.userId, muted)
        }

    fun deleteConversation(convId: Int): Flow<Resource<Unit>> =
        conversationAction(mapOf("conv_id" to convId), { api.deleteConversation(it) }) { owner ->
            conversationDao.deleteById(convId, owner.userId)
            messagePreloadCache.remove(convId)
        }

    fun clearConversationMessages(convId: Int): Flow<Resource<Unit>> = flow {
        emit(Resource.Loading())
        val result = try {
            val owner = currentOwner() ?: throw IllegalStateException("用户未登录")
            val myId = owner.userId
            // Local ids are captured before the request, so a message arriving afterwards is not
            // deleted by this clear.
            val localIds = localMessageIdsAtRequest(convId, myId)
            val response = api.clearConversationMessages(mapOf("conv_id" to convId))
            if (response.code == 0) {
                // The boundary comes from the response, or else the conversation's stored
                // lastMsgId. Without either, only the captured local ids are deleted.
                val clearedBefore = response.data?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("cleared_before_msg_id")?.takeUnless { it.isJsonNull }?.asString
                    ?: conversationDao.getConversation(convId, myId)?.lastMsgId
                if (clearedBefore != null) {
                    clearConversationMessagesLocked(myId, owner, convId, clearedBefore, localIds)
                } else {
                    messageDao.deleteMessagesByIds(localIds, myId)
                }
                Resource.Success(Unit)
            } else {
                Resource.Error(response.msg ?: "清空失败", code = response.code)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.toResourceError()
        }
        emit(result)
    }

    /** Hides messages up to [clearedBeforeMsgId] and the local-only ones seen at request time. */
    internal suspend fun applyConversationClear(
        convId: Int,
        myUserId: Int,
        clearedBeforeMsgId: String,
        localMessageIdsAtRequest: List<String> = emptyList(),
    ) {
        // The cleared-before id is advanced first. isMessageCleared then rejects these messages if
        // a later sync or event brings them again.
        conversationDao.advanceClearedBeforeMsgId(convId, myUserId, clearedBeforeMsgId)
        messageDao.deleteThroughMessageId(convId, myUserId, clearedBeforeMsgId)
        if (localMessageIdsAtRequest.isNotEmpty()) messageDao.deleteMessagesByIds(localMessageIdsAtRequest, myUserId)
        pinnedMessageDao.deleteAllByConvId(convId, myUserId)
        messagePreloadCache.remove(convId)
    }

    // ==================== 消息 ====================

    /** Newest first, as the chat list shows them. */
    fun getMessages(convId: Int, userId: Int): Flow<List<MessageEntity>> =
        messageDao.getMessages(convId, userId).map { it.asReversed() }

    fun getCachedMessages(convId: Int): List<MessageEntity> = messagePreloadCache[convId] ?: emptyList()

    fun updateMessageCache(convId: Int, messages: List<MessageEntity>) {
        messagePreloadCache[convId] = messages
    }

    suspend fun preloadMessages(convIds: List<Int>) {
        val myId = accountManager.getUserId() ?: return
        preloadMessageCache(convIds, myId)
    }

    suspend fun getMessageById(messageId: String): MessageEntity? =
        accountManager.getUserId()?.let { messageDao.getMessageById(messageId, it) }

    /** Fetches one page before [beforeId]; returns whether older pages remain. */
    suspend fun loadMoreHistory(convId: Int, beforeId: String?): Boolean {
        val owner = currentOwner() ?: return false
        // A failed fetch reports no more pages.
        return fetchHistoryPage(owner, convId, beforeId) ?: false
    }

    /** Fetches and stores one history page; whether more remain, or null when the fetch failed. */
    private suspend fun fetchHistoryPage(owner: AccountEpochSnapshot, convId: Int, beforeId: String?): Boolean? {
        return try {
            val response = api.getMessageHistory(convId, HISTORY_PAGE_LIMIT, beforeId)
            // A non-zero code or a missing body returns null, which callers treat as failure.
            if (response.code != 0 || response.data == null) return null
            FetchMessageHistoryBlock(this, owner, owner.userId, response, convId)()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("CHAT: loadMoreHistory failed convId=$convId", e)
            null
        }
    }

    suspend fun ensureInitialMessages(convId: Int) {
        val owner = currentOwner() ?: return
        // add() returns false when this conversation was already claimed in this process.
        if (!fetchedInitialConvIds.add(convId)) return
        // The stored flag skips the fetch across process restarts.
        if (conversationDao.getConversation(convId, owner.userId)?.initialMessagesFetched == true) return
        var fetched = false
        try {
            fetched = fetchHistoryPage(owner, convId, null) != null
        } finally {
            // The finally block releases the claim on failure, exception or cancellation, so a
            // later call can try again.
            if (!fetched) fetchedInitialConvIds.remove(convId)
        }
        if (!fetched) return
        conversationDao.updateInitialMessagesFetched(convId, owner.userId, true)
    }

    fun getPinnedMessages(convId: Int): Flow<List<PinnedMessageEntity>> = ownerFlow { pinnedMessageDao.getPinnedMessages(convId, it) }

    suspend fun isMessagePinned(convId: Int, messageId: String): Boolean =
        accountManager.getUserId()?.let { pinnedMessageDao.isPinned(convId, messageId, it) } ?: false

    suspend fun pinMessage(messageId: String, pinned: Boolean): Resource<Unit> = try {
        val owner = currentOwner() ?: return Resource.Error("用户未登录")
        // The message must be stored locally, because its convId and content are needed for the
        // request and the pin row.
        val msg = messageDao.getMessageById(messageId, owner.userId) ?: return Resource.Error("消息不存在")
        val response = api.pinMessage(mapOf("msg_id" to messageId, "conv_id" to msg.convId, "pinned" to pinned))
        if (response.code == 0) {
            ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
            if (pinned) {
                pinnedMessageDao.insert(
                    PinnedMessageEntity(
                        ownerId = owner.userId, convId = msg.convId, messageId = messageId, senderId = msg.senderId,
                        senderNickname = msg.senderNickname, senderAvatarStorageKey = msg.senderAvatarStorageKey,
                        msgType = msg.type, content = msg.content, mentionUids = msg.mentionUids,
                        pinnedAt = System.currentTimeMillis(), pinnedBy = owner.userId, createdAt = msg.timestamp,
                    )
                )
            } else {
                pinnedMessageDao.delete(msg.convId, messageId, owner.userId)
            }
            Resource.Success(Unit)
        } else {
            Resource.Error(response.msg ?: "操作失败", code = response.code)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.toResourceError()
    }

    /** Throws when the server refuses the recall. */
    suspend fun recallMessage(messageId: String, convId: Int) {
        val owner = currentOwner() ?: throw IllegalStateException("用户未登录")
        val response = api.recallMessage(mapOf("msg_id" to messageId, "conv_id" to convId.toString()))
        check(response.code == 0) { response.msg ?: "撤回失败" }
        ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
        // When the message is not stored locally, the server recall still stands and nothing local
        // changes.
        val msg = messageDao.getMessageById(messageId, owner.userId) ?: return
        messageDao.markAsRecalled(messageId, msg.content, owner.userId)
        conversationDao.updateLastMessagePreviewAfterRecall(convId, owner.userId, messageId, "[消息已撤回]")
        pinnedMessageDao.deleteByMessageId(messageId, owner.userId)
    }

    /** Deletes for this device only; the id is remembered so no sync brings it back. */
    suspend fun deleteMessage(messageId: String) {
        val myId = accountManager.getUserId() ?: throw IllegalStateException("用户未登录")
        // The tombstone is written before the row is deleted. handleSingleMessage and snapshot
        // writes check it, so a later sync does not restore the message.
        deletedMessageDao.insertDeletedMessage(DeletedMessageEntity(messageId, myId, System.currentTimeMillis()))
        messageDao.deleteMessageById(messageId, myId)
    }

    suspend fun deleteLocalMessage(messageId: String) {
        val myId = accountManager.getUserId() ?: throw IllegalStateException("用户未登录")
        // No tombstone is written here, so the message can come back with a later sync.
        messageDao.deleteMessageById(messageId, myId)
    }

    fun forwardMessages(msgIds: List<String>, toConvIds: List<Int>): Flow<Resource<String>> = flow {
        emit(Resource.Loading())
        val result = try {
            val response = api.forwardMessages(mapOf("msg_ids" to msgIds, "to_conv_ids" to toConvIds))
            if (response.code == 0) Resource.Success("转发成功") else Resource.Error(response.msg ?: "转发失败", code = response.code)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.toResourceError()
        }
        emit(result)
    }

    suspend fun getGroupMessageReaders(groupId: Int, msgId: String, cursor: String? = null): Result<MessageReadersResponse> =
        try {
            val response = api.getMessageReaders(groupId, msgId, cursor = cursor)
            val data = response.data
            if (response.code == 0 && data != null) Result.success(data) else Result.failure(IllegalStateException(response.msg ?: "获取已读成员失败"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun getMentionMembers(groupId: Int, keyword: String? = null, cursor: String? = null): Resource<MentionMemberPage> = try {
        api.getMentionMembers(groupId, keyword, cursor = cursor).let { r ->
            if (r.code == 0 && r.data != null) Resource.Success(r.data) else Resource.Error(r.msg ?: "获取成员失败", code = r.code)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.toResourceError()
    }

    /** Null when the server refuses the search. */
    suspend fun searchMessagesInConv(
        convId: Int,
        keyword: String?,
        msgTypes: String?,
        cursor: String?,
        limit: Int = 20,
    ): MessageHistoryResponse? {
        val response = api.searchMessages(keyword, convId, msgTypes, cursor, limit)
        if (response.code != 0) return null
        // The body is converted with gson into the typed response; a missing body gives null.
        return response.data?.let { gson.fromJson(it, MessageHistoryResponse::class.java) }
    }

    suspend fun searchMessagesGlobal(keyword: String, beforeId: String? = null): GlobalSearchResponse? {
        val response = api.searchMessages(keyword = keyword, beforeId = beforeId)
        if (response.code != 0) return null
        return response.data?.let { gson.fromJson(it, GlobalSearchResponse::class.java) }
    }

    suspend fun submitReport(reportType: Int, targetId: String, reason: Int, description: String?) {
        val body = buildMap<String, Any> {
            put("report_type", reportType)
            put("target_id", targetId)
            put("reason", reason)
            // Blank descriptions are left out of the body.
            description?.takeIf { it.isNotBlank() }?.let { put("description", it) }
        }
        val response = api.submitReport(body)
        check(response.code == 0) { response.msg ?: "举报失败" }
    }

    // ==================== 其他数据 ====================

    suspend fun getGroupInfo(convId: Int, convType: Int): GroupEntity? {
        // Only conversation type 1 is looked up; other types return null.
        if (convType != 1) return null
        val myId = accountManager.getUserId() ?: return null
        val groupId = conversationDao.getConversation(convId, myId)?.groupId ?: return null
        // A stored group returns without a network call. Otherwise the server copy is stored and
        // returned, and a failed or refused fetch gives null.
        groupDao.getGroup(groupId, myId)?.let { return it }
        val response = api.getGroupInfo(groupId)
        val group = response.data?.takeIf { response.code == 0 }?.toEntity(myId) ?: return null
        groupDao.insertGroup(group)
        return group
    }

    fun observeGroup(groupId: Int): Flow<GroupEntity?> = ownerFlow { groupDao.observeGroup(groupId, it) }

    fun observeFriendPresence(peerId: Int): Flow<Pair<Boolean, String?>?> =
        FriendPresenceFlow(ownerFlow { friendDao.observeFriend(peerId, it) })

    /** The private chat's peer as stored locally (online, lastSeen). */
    suspend fun getPeerPresence(convId: Int): FriendEntity? {
        val myId = accountManager.getUserId() ?: return null
        val peerId = conversationDao.getConversation(convId, myId)?.peerId ?: return null
        return friendDao.getFriend(peerId, myId)
    }

    // ==================== 发送 ====================

    internal fun scheduleMessageSendTimeout(owner: AccountEpochSnapshot, messageId: String) {
        messageSendTimeoutCoordinator.schedule(owner, messageId, messageSendTimeoutMillis)
    }

    internal fun cancelMessageSendTimeout(owner: AccountEpochSnapshot, messageId: String) {
        messageSendTimeoutCoordinator.cancel(owner, messageId)
    }

    internal fun cancelMessageSendTimeout(myUserId: Int, ownerEpoch: Long, messageId: String) {
        cancelMessageSendTimeout(AccountEpochSnapshot(myUserId, ownerEpoch), messageId)
    }

    /** Inserts an outgoing message as SENDING under a new client id; null for a stale owner. */
    private suspend fun insertPendingMessage(
        owner: AccountEpochSnapshot,
        convId: Int,
        convType: Int,
        msgType: Int,
        content: Map<String, Any?>,
        replyToMsgId: String?,
        replyToContentSnapshot: String?,
    ): String? {
        if (!isOwnerActive(owner)) return null
        // The id is "local_" plus a dashless random UUID. It doubles as the row id and the client
        // id until the ack replaces the row id.
        val clientMsgId = "local_" + UUID.randomUUID().toString().replace("-", "")
        // Only type 0 conversations fill receiverId with the stored peer; all others use 0.
        val peerId = if (convType == 0) conversationDao.getConversation(convId, owner.userId)?.peerId ?: 0 else 0
        // The seq is set one above the owner's highest stored seq, so the pending row sorts after
        // the newest message. For example, a last seq of 500 gives 501, or 1 when nothing is
        // stored.
        messageDao.insertMessage(
            MessageEntity(
                id = clientMsgId,
                ownerId = owner.userId,
                convId = convId,
                seq = (messageDao.getLastSeq(owner.userId) ?: 0L) + 1,
                senderId = owner.userId,
                senderNickname = accountManager.getNickname(),
                senderAvatarStorageKey = accountManager.getAvatarStorageKey(),
                receiverId = peerId,
                content = gson.toJson(content),
                type = msgType,
                timestamp = System.currentTimeMillis(),
                isFromMe = true,
                status = MessageStatus.SENDING,
                quotedMsgId = replyToMsgId,
                quotedSnapshot = replyToContentSnapshot,
                clientMsgId = clientMsgId,
            )
        )
        return clientMsgId
    }

    /**
     * Sends over WS; while the socket is not up yet the frame waits in [startupSends] and goes out
     * on connection-ready. The timeout marks it failed if no ack comes.
     */
    private suspend fun dispatchMessage(owner: AccountEpochSnapshot, request: SendMessageRequest) {
        // The timeout is scheduled before the send is tried, so a frame that only gets queued
        // still fails if no ack arrives in time.
        scheduleMessageSendTimeout(owner, request.client_msg_id)
        // sendForOwner is tried only while connected, and it may still refuse when the owner epoch
        // or socket has changed.
        val sent = wsManager.connectionState.value == WsManager.ConnectionState.CONNECTED &&
            wsManager.sendForOwner(request, owner.userId, owner.epoch)
        if (!sent) {
            startupSendMutex.withLock {
                // Keyed by client id, so queuing the same message again replaces the old entry
                // with a newer generation.
                startupSends[request.client_msg_id] =
                    StartupSend(request.client_msg_id, owner, request, startupSendGeneration.incrementAndGet())
            }
            L.d("CHAT-SEND queued until WS ready clientMsgId=${request.client_msg_id}")
        }
    }

    internal suspend fun flushStartupSendsLocked(owner: AccountEpochSnapshot) {
        val iterator = startupSends.values.iterator()
        // Entries of other owners are skipped. A send that fails stays queued for the next
        // attempt.
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.owner != owner) continue
            if (wsManager.sendForOwner(item.request, owner.userId, owner.epoch)) iterator.remove()
        }
    }

    /** Fails the queued sends of [ownerUserId] up to [generation]. */
    internal suspend fun cancelStartupSends(ownerUserId: Int, generation: Long) {
        val cancelled = startupSendMutex.withLock {
            // Matches on user id only, so entries of any epoch of that user are failed, as long as
            // their generation is at or below the given one.
            startupSends.values.filter { it.owner.userId == ownerUserId && it.generation <= generation }
                .onEach { startupSends.remove(it.messageId) }
        }
        // The entries are failed and their timeouts cancelled after the mutex is released.
        cancelled.forEach {
            cancelStartupSend(it, ownerUserId)
            cancelMessageSendTimeout(it.owner, it.messageId)
        }
    }

    /** Called when the task ends: sends still waiting for the socket fail now. */
    fun cancelStartupSendsForTaskEnd() {
        // Owner and generation are captured now, so sends queued after this call are not failed.
        val owner = currentOwner()
        val generation = startupSendGeneration.get()
        scope.launch { cancelStartupSendsForTaskEnd(owner, generation) }
    }

    suspend fun sendMessage(
        expectedOwner: AccountEpochSnapshot,
        convId: Int,
        convType: Int,
        text: String,
        replyToMsgId: String? = null,
        replyToContentSnapshot: String? = null,
    ) = sendMessage(expectedOwner, convId, convType, mapOf("text" to text), replyToMsgId, 0, replyToContentSnapshot)

    suspend fun sendMessage(
        expectedOwner: AccountEpochSnapshot,
        convId: Int,
        convType: Int,
        content: Map<String, Any?>,
        replyToMsgId: String? = null,
        msgType: Int = 0,
        replyToContentSnapshot: String? = null,
    ) {
        @Suppress("UNCHECKED_CAST")
        val sent = content.filterValues { it != null } as Map<String, Any>
        // A stale owner yields null, and nothing is sent.
        val clientMsgId = insertPendingMessage(expectedOwner, convId, convType, msgType, sent, replyToMsgId, replyToContentSnapshot)
            ?: return
        dispatchMessage(expectedOwner, SendMessageRequest(client_msg_id = clientMsgId, conv_id = convId, conv_type = convType, msg_type = msgType, content = sent, quoted_msg_id = replyToMsgId))
    }

    suspend fun sendCardMessage(
        expectedOwner: AccountEpochSnapshot,
        convId: Int,
        convType: Int,
        friendUserId: Int,
        replyToMsgId: String? = null,
        replyToContentSnapshot: String? = null,
    ) {
        val content = SendCardContentLoader(friendUserId, this, expectedOwner).load()
        // Sent as message type 5.
        sendMessage(expectedOwner, convId, convType, content, replyToMsgId, 5, replyToContentSnapshot)
    }

    suspend fun sendVoiceMessage(
        owner: AccountEpochSnapshot,
        convId: Int,
        convType: Int,
        fileId: Any?,
        fileKey: String,
        duration: Int,
        waveform: Any?,
        replyToMessageId: String? = null,
        replyToSnapshot: String? = null,
    ) {
        val content = buildMap<String, Any> {
            fileId?.let { put("file_id", it) }
            put("storage_key", fileKey)
            put("duration", duration)
            waveform?.let { put("waveform", it) }
        }
        // Sent as message type 3; a missing file id or waveform is left out of the content.
        sendMessage(owner, convId, convType, content, replyToMessageId, 3, replyToSnapshot)
    }

    /** Shows a media message as SENDING while its files upload. */
    suspend fun insertPendingMediaMessage(
        expectedOwner: AccountEpochSnapshot,
        convId: Int,
        convType: Int,
        msgType: Int,
        content: Map<String, Any?>,
        replyToMsgId: String? = null,
        replyToContentSnapshot: String? = null,
    ): PendingMediaMessageHandle? =
        insertPendingMessage(expectedOwner, convId, convType, msgType, content, replyToMsgId, replyToContentSnapshot)
            ?.let { PendingMediaMessageHandle(it, expectedOwner) }

    /** Uploads done: the row takes the uploaded content and the message goes out. */
    suspend fun dispatchPendingMediaMessage(
        handle: PendingMediaMessageHandle,
        convId: Int,
        convType: Int,
        msgType: Int,
        content: Map<String, Any?>,
        replyToMsgId: String? = null,
    ) {
        val owner = handle.owner
        if (!isOwnerActive(owner)) return
        @Suppress("UNCHECKED_CAST")
        val sent = content.filterValues { it != null } as Map<String, Any>
        // The stored placeholder content is replaced by the uploaded content before the send goes
        // out.
        messageDao.updateMessageContent(handle.clientMsgId, owner.userId, gson.toJson(sent))
        dispatchMessage(owner, SendMessageRequest(client_msg_id = handle.clientMsgId, conv_id = convId, conv_type = convType, msg_type = msgType, content = sent, quoted_msg_id = replyToMsgId))
    }

    suspend fun markMediaMessageFailed(handle: PendingMediaMessageHandle) {
        if (!isOwnerActive(handle.owner)) return
        // Only a row still SENDING is failed, so a row that was already acked keeps its status.
        messageDao.updateStatusIfSending(handle.clientMsgId, MessageStatus.FAILED, handle.owner.userId)
    }

    suspend fun retryMessage(expectedOwner: AccountEpochSnapshot, msgId: String, convId: Int, convType: Int) {
        retryMessageInternal(expectedOwner, msgId, convId, convType)
    }

    // ==================== 已读 ====================

    /** Clears the conversation's unread count locally. */
    suspend fun markConversationRead(owner: AccountEpochSnapshot, convId: Int, lastMsgId: String?) {
        if (!isOwnerActive(owner)) return
        val conv = conversationDao.getConversation(convId, owner.userId) ?: return
        // Returns without writing when there is neither unread nor a mention to clear.
        if (conv.unreadCount <= 0 && !conv.hasMentionMe) return
        // The clear runs through the stored lastMsgId, or the caller's id when none is stored.
        // With neither, it returns without clearing.
        conversationDao.clearUnreadThroughMessageId(convId, owner.userId, conv.lastMsgId ?: lastMsgId ?: return)
        if (conv.hasMentionMe) conversationDao.updateHasMentionMe(convId, owner.userId, false)
        notificationHelper.cancelMessageNotification(convId)
    }

    /** Clears unread locally and reports the read position to the server (WS 101). */
    suspend fun markAsRead(convId: Int, convType: Int, lastMsgId: String) {
        val owner = currentOwner() ?: return
        markConversationRead(owner, convId, lastMsgId)
        sendReadReport(convId, convType, lastMsgId)
    }

    /**
     * Stores the report as pending first, so one that can't go out now is sent on the next
     * connection; the server's type 104 confirms it.
     */
    suspend fun sendReadReport(convId: Int, convType: Int, lastMsgId: String) {
        val owner = currentOwner() ?: return
        // The report is saved as pending before the send is tried. A refused or dropped send is
        // therefore retried by flushPendingReadReports until type 104 confirms it.
        SavePendingReadReport(this, convId, convType, lastMsgId, owner.userId, owner).invoke()
        wsManager.sendForOwner(ReadReportRequest(conv_type = convType, conv_id = convId, last_read_msg_id = lastMsgId), owner.userId, owner.epoch)
    }

    /** Resends the report only if one for this conversation is still unconfirmed. */
    suspend fun ensureReadReported(convId: Int, convType: Int, lastMsgId: String) {
        val owner = currentOwner() ?: return
        // The report is resent only while this conversation still has an unconfirmed one.
        if (accountManager.getPendingReadReports(owner.userId, owner.epoch).any { it.convId == convId }) {
            sendReadReport(convId, convType, lastMsgId)
        }
    }

    internal suspend fun flushPendingReadReports(owner: AccountEpochSnapshot) {
        // The owner is checked before each report, so an account switch stops the loop by
        // cancellation.
        accountManager.getPendingReadReports(owner.userId, owner.epoch).forEach { report ->
            ensureTimelineOwner(owner.userId, owner.epoch, 101, 0L)
            wsManager.sendForOwner(
                ReadReportRequest(conv_type = report.convType, conv_id = report.convId, last_read_msg_id = report.lastReadMsgId),
                owner.userId, owner.epoch,
            )
        }
    }

    internal fun confirmPendingReadReport(convId: Int, lastReadMsgId: String, owner: AccountEpochSnapshot) {
        accountManager.confirmPendingReadReport(convId, lastReadMsgId, owner.userId, owner.epoch)
    }

    suspend fun reconcileUnreadOnOpen(convId: Int, owner: AccountEpochSnapshot) {
        L.d("CHAT: Unread reconcile on open convId=$convId")
        requestUnreadReconciliation(owner, "open")
    }

    internal fun requestUnreadReconciliation(owner: AccountEpochSnapshot, reason: String) {
        L.d("CHAT: Unread reconciliation requested ($reason)")
        // A background reconciliation is started only when the account manager reports that the
        // request needs one.
        if (accountManager.requestUnreadReconciliation(owner.userId, owner.epoch)) scheduleUnreadReconciliation()
    }

    /** Replaces unread counts from the server's conversation list when a reconciliation is pending. */
    fun scheduleUnreadReconciliation() {
        val owner = currentOwner() ?: return
        // The version read before the fetch is handed back on completion. Returns when no version
        // exists for this owner.
        val version = accountManager.unreadReconciliationVersion(owner.userId, owner.epoch) ?: return
        scope.launch {
            try {
                val snapshot = requestConversationSnapshot(false, owner)
                // The writes share the commit lock, so they never interleave with a timeline
                // commit.
                timelineCommitMutex.withLock {
                    ensureTimelineOwner(owner.userId, owner.epoch, 0, 0L)
                    snapshot.forEach { conv ->
                        conversationDao.updateUnreadMetadata(conv.id, owner.userId, conv.unread_count, null)
                    }
                }
                accountManager.completeUnreadReconciliation(owner.userId, owner.epoch, version)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the failure is logged here, and completeUnreadReconciliation is not called.
                L.e("CHAT: Unread reconciliation failed", e)
            }
        }
    }

    // ==================== 时间线消息 ====================

    /** Server DTOs to rows; purged ids and rows already replaced by a recall are left out. */
    internal fun convertMessageDtos(
        dtos: List<MessageDto>,
        myUserId: Int,
        ownerEpoch: Long,
        convId: Int,
        deletedIds: Set<String>,
        recallReplacementIds: Set<String>,
    ): List<MessageEntity> = dtos
        .filter { it.id !in deletedIds && it.id !in recallReplacementIds }
        .map { dto ->
            val recalled = dto.status == MessageStatus.RECALLED
            // The seq is the numeric id when the id parses, or else created_at. For example, id
            // "9001" gives seq 9001, while a non-numeric id falls back to the timestamp. Primitive
            // content is stored as its raw string and objects as JSON text.
            MessageEntity(
                id = dto.id,
                ownerId = myUserId,
                convId = dto.conv_id ?: convId,
                seq = dto.id.toLongOrNull() ?: dto.created_at,
                senderId = dto.sender_id,
                senderNickname = dto.sender_info?.nickname ?: dto.senderName,
                senderCardName = dto.sender_info?.card_name,
                senderAvatarStorageKey = dto.senderAvatar,
                receiverId = dto.receiver_id ?: 0,
                content = if (dto.content.isJsonPrimitive) dto.content.asString else dto.content.toString(),
                type = dto.msg_type,
                serviceType = dto.service_type,
                timestamp = dto.created_at,
                isFromMe = dto.sender_id == myUserId,
                // The server's 3 (read by the peer) is kept for the message detail
                status = dto.status?.takeIf { it == MessageStatus.RECALLED || it == 3 } ?: MessageStatus.SENT,
                mentionUids = dto.mention_uids?.joinToString(","),
                quotedMsgId = dto.quoted_msg_id,
                quotedSnapshot = dto.quoted_snapshot?.takeUnless { it.isJsonNull }?.toString(),
                isRecalled = recalled,
            )
        }

    /** Types 2/103: stores one message and derives the conversation row and notification from it. */
    internal suspend fun handleSingleMessage(
        msgJson: JsonObject,
        seq: Long,
        myUserId: Int,
        ownerEpoch: Long,
        updateConversation: Boolean,
        conversationSnapshotLastMsgIds: Map<Int, String?>,
    ) {
        val dto = gson.fromJson(msgJson, MessageDto::class.java)
        // A missing conv_id throws IllegalStateException.
        val convId = dto.conv_id ?: error("消息缺少 conv_id")
        // Tombstoned messages and ones at or before the conversation's clear point are dropped
        // before any write.
        if (deletedMessageDao.isMessageDeleted(dto.id, myUserId)) return
        if (conversationDao.isMessageCleared(convId, myUserId, dto.id)) return
        val entity = convertMessageDtos(listOf(dto), myUserId, ownerEpoch, convId, emptySet(), emptySet()).firstOrNull() ?: return
        val clientMsgId = dto.client_msg_id
        // A row is healed only for one of this account's messages with a client id, and only when
        // that call reports affected rows.
        val healed = entity.isFromMe && !clientMsgId.isNullOrEmpty() &&
            HealLocalMessageAffectedBlock(this, clientMsgId, dto.id, entity.seq, entity.timestamp, myUserId)() > 0
        if (healed) {
            cancelMessageSendTimeout(myUserId, ownerEpoch, clientMsgId!!)
        } else if (messageDao.getMessageById(dto.id, myUserId) == null) {
            messageDao.insertMessage(entity)
        } else if (entity.isRecalled) {
            // A stored message comes again recalled: it turns recalled here too, and counts as nothing new.
            messageDao.markAsRecalled(dto.id, entity.content, myUserId)
            conversationDao.updateLastMessagePreviewAfterRecall(convId, myUserId, dto.id, "[消息已撤回]")
            pinnedMessageDao.deleteByMessageId(dto.id, myUserId)
            return
        }

        @Suppress("UNCHECKED_CAST")
        val snapshotIds = conversationSnapshotLastMsgIds.filterValues { it != null } as Map<Int, String>
        // Before the conversation row and notifications are touched, the message is checked
        // against the snapshot's last message for this conversation.
        if (!shouldApplyConversationDerivation(updateConversation, snapshotIds, convId, dto.id)) return
        // A conversation not yet local comes with the server's list, this message and its unread count included, and so
        // do the messages of the same burst up to the list's last message: those add nothing to the row
        val known = conversationDao.getConversation(convId, myUserId)
        // An unknown conversation is fetched from the server list and read again. If it is still
        // missing, nothing more happens.
        if (known == null) fetchConversationsForOwner(false, AccountEpochSnapshot(myUserId, ownerEpoch))
        val conv = known ?: conversationDao.getConversation(convId, myUserId) ?: return
        val contentObj = MessageContentHelper.parseContent(entity.content)
        val preview = dto.msg_preview ?: MessageContentHelper.previewText(dto.msg_type, contentObj)
        // A message counts as unread when someone else sent it and its conversation is not open
        // while the app is in the foreground.
        val active = activeConversationTracker.isConversationActive(convId) && appLifecycleObserver.isAppInForeground.value
        val countsUnread = !entity.isFromMe && !active
        // Only a conversation that was already stored is updated here, and only when the check
        // against its stored last message passes. The unread count is increased by 1 or 0.
        if (known != null && shouldApplyConversationDerivation(true, known.lastMsgId?.let { mapOf(convId to it) }, convId, dto.id)) conversationDao.updateLastMessage(
            convId, myUserId, preview, entity.timestamp, dto.id, dto.sender_id, entity.senderName, dto.msg_type,
            if (countsUnread) 1 else 0,
        )
        if (countsUnread && dto.mention_uids?.contains(myUserId) == true) {
            conversationDao.updateHasMentionMe(convId, myUserId, true)
        }
        // A notification needs an unread, unmuted message with a seq of 0 or more. The in-app
        // banner below also needs the app in the foreground.
        if (countsUnread && !conv.isMuted && seq >= 0) {
            notificationHelper.showMessageNotification(
                ownerAccountId = myUserId, convId = convId, convType = conv.type, groupId = conv.groupId, msgId = dto.id,
                title = conv.remark?.takeIf { it.isNotBlank() } ?: conv.name, content = preview,
                senderName = entity.senderName.ifEmpty { null }, avatarUrl = configManager.getThumbUrl(entity.senderAvatarStorageKey).ifEmpty { null },
            )
        }
        if (countsUnread && !conv.isMuted && seq >= 0 && appLifecycleObserver.isAppInForeground.value) InAppBannerManager.show(
            InAppBannerData(myUserId, ownerEpoch, convId, conv.type, conv.remark?.takeIf { it.isNotBlank() } ?: conv.name, preview,
                conv.avatarStorageKey, conv.name, entity.senderName.ifEmpty { null }) // a system message has no sender
        )
    }

    /** Type 3 success: the pending row takes the server id and becomes SENT. */
    internal suspend fun handleSendAck(data: JsonObject, myUserId: Int, ownerEpoch: Long, updateConversation: Boolean) {
        // Acks lacking a client id or server id are ignored, and the pending row stays SENDING
        // until the timeout.
        val clientMsgId = data.get("client_msg_id")?.takeUnless { it.isJsonNull }?.asString ?: return
        val serverId = (data.get("msg_id") ?: data.get("id"))?.takeUnless { it.isJsonNull }?.asString ?: return
        val timestamp = data.get("created_at")?.takeUnless { it.isJsonNull }?.asLong ?: System.currentTimeMillis()
        // The seq is the numeric server id, or created_at when it does not parse.
        val seq = serverId.toLongOrNull() ?: timestamp
        // The pending row is read before the update, which swaps its id to the server id. Reading
        // after the update would find nothing under the client id.
        val pending = messageDao.getMessageById(clientMsgId, myUserId)
        messageDao.updateMessageIdAndStatus(clientMsgId, serverId, seq, timestamp, myUserId)
        cancelMessageSendTimeout(myUserId, ownerEpoch, clientMsgId)
        // Removed from the startup queue so a later flush does not resend an acked message.
        startupSendMutex.withLock { startupSends.remove(clientMsgId) }
        if (updateConversation && pending != null) {
            val preview = MessageContentHelper.previewText(pending.type, MessageContentHelper.parseContent(pending.content))
            // The preview comes from the locally stored content, with no unread added.
            conversationDao.updateLastMessage(pending.convId, myUserId, preview, timestamp, serverId, myUserId, pending.senderName, pending.type, 0)
        }
    }

    /** Quotes of a hard-deleted message lose their snapshot. */
    internal suspend fun cascadeQuotedDelete(msgId: String, myUserId: Int) {
        val quoting = messageDao.getMessagesByQuotedMsgId(msgId, myUserId)
        // The quoting rows are written back whole through insertMessages, with only the snapshot
        // cleared.
        if (quoting.isNotEmpty()) messageDao.insertMessages(quoting.map { it.copy(quotedSnapshot = null) })
    }

    // ==================== WS 事件处理 ====================

    private fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asInt
    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeUnless { it.isJsonNull }?.asBoolean

    /** Type 4: a service message is stored like any message; system cards may pop up a notice. */
    internal suspend fun handleServiceMessage(
        data: JsonObject,
        seq: Long,
        myUserId: Int,
        ownerEpoch: Long,
        updateConversation: Boolean,
        conversationSnapshotLastMsgIds: Map<Int, String?>,
    ) {
        handleSingleMessage(data, seq, myUserId, ownerEpoch, updateConversation, conversationSnapshotLastMsgIds)
        val content = data.get("content")
        // A system card is handled only for msg_type 6 with object content. A missing id returns
        // without it, after the message has already been stored.
        if (data.int("msg_type") == 6 && content != null && content.isJsonObject) {
            systemNoticeManager.handleSystemCard(content.asJsonObject, data.str("id") ?: return, myUserId, ownerEpoch)
        }
    }

    internal suspend fun handleFriendOnlineStatus(data: JsonObject, myUserId: Int) {
        val friendId = data.int("user_id") ?: error("Type 105 缺少 user_id")
        // A missing online flag is stored as offline.
        friendDao.updateOnlineStatus(friendId, myUserId, data.bool("online") ?: false, data.str("last_seen"))
    }

    internal suspend fun handleFriendRequest(data: JsonObject, myUserId: Int, ownerEpoch: Long) {
        val dto = gson.fromJson(data, FriendRequestDto::class.java)
        ensureTimelineOwner(myUserId, ownerEpoch, 201, 0L)
        friendRequestDao.upsert(dto.toEntity(myUserId, true))
        notificationHelper.showFriendRequestNotification(myUserId, dto.id, data.str("from_nickname") ?: data.str("nickname") ?: "", data.str("message"))
    }

    internal suspend fun handleFriendRequestResult(data: JsonObject, myUserId: Int, ownerEpoch: Long) {
        // The request id comes from request_id or id. agree falls back to status == 1, and the
        // peer falls back to peer_id, then to_user_id, then 0.
        val requestId = data.int("request_id") ?: data.int("id") ?: error("Type 202 缺少 request_id")
        val agree = data.bool("agree") ?: (data.int("status") == 1)
        val peerId = (data.int("peer_id") ?: data.int("to_user_id") ?: 0).toLong()
        ensureTimelineOwner(myUserId, ownerEpoch, 202, 0L)
        // Status 1 is stored for agreement and 2 for refusal, stamped with local time.
        friendRequestDao.updateStatus(requestId, myUserId, if (agree) 1 else 2, System.currentTimeMillis())
        _friendRequestEvent.tryEmit(FriendRequestEvent.RequestHandled(requestId, peerId, agree, myUserId))
        // RequestHandled is always emitted. Agreement also emits RequestAccepted and reloads
        // friends and the blacklist.
        if (agree) {
            _friendRequestEvent.tryEmit(FriendRequestEvent.RequestAccepted(requestId, peerId))
            fetchFriendListAndBlacklist(AccountEpochSnapshot(myUserId, ownerEpoch))
        }
        // The side that handled the request hears of it too (its other devices); "X accepted your request" is the sender's.
        if (data.int("receiver_id") != myUserId) {
            notificationHelper.showFriendRequestResultNotification(myUserId, requestId, data.str("peer_nickname") ?: data.str("nickname") ?: "", agree)
        }
    }

    internal suspend fun handleFriendProfileChange(data: JsonObject, myUserId: Int) {
        val friendId = data.int("user_id") ?: error("Type 203 缺少 user_id")
        // Only a Value patch writes avatars; any other patch leaves them as they are.
        when (val patch = parseAvatarStoragePatch(data, 203)) {
            is AvatarStoragePatch.Value -> {
                friendDao.forceUpdateAvatar(friendId, myUserId, patch.key)
                conversationDao.forceUpdatePeerAvatar(friendId, myUserId, patch.key)
            }
            else -> Unit
        }
        // A new nickname is also written into the sender info of stored messages from this friend.
        data.str("nickname")?.let { messageDao.updateSenderInfo(friendId, myUserId, it) }
        data.str("description")?.let { friendDao.forceUpdateDescription(friendId, myUserId, it) }
        _friendProfileChangedEvent.tryEmit(friendId)
    }

    internal suspend fun handleGroupInviteNotify(event: JsonObject, data: JsonObject, myUserId: Int, ownerEpoch: Long) {
        val inviteId = data.int("id") ?: error("Type 204 缺少 id")
        // The event is merged with the stored invite of the same id, when there is one.
        val entity = data.toGroupInviteEventEntity(gson, myUserId, groupInviteDao.getById(inviteId, myUserId))
        ensureTimelineOwner(myUserId, ownerEpoch, 204, 0L)
        groupInviteDao.upsert(entity)
        if (entity.isIncoming) {
            notificationHelper.showGroupInviteNotification(
                myUserId, inviteId, data.int("group_id") ?: 0, data.str("group_name") ?: "", data.str("from_nickname") ?: "", data.str("message"),
            )
        }
        L.d("CHAT: Group invite event #$inviteId seq=${event.get("seq")}")
    }

    internal suspend fun handleGroupSettingsChange(event: JsonObject, data: JsonObject, myUserId: Int) {
        val groupId = data.int("group_id") ?: event.int("group_id") ?: error("Type 205 缺少 group_id")
        // The group is refetched rather than read from the event. A refused fetch skips the
        // writes, but the change event is still emitted.
        val response = api.getGroupInfo(groupId)
        response.data?.takeIf { response.code == 0 }?.let { group ->
            groupDao.insertGroup(group.toEntity(myUserId))
            conversationDao.updateGroupInfo(groupId, myUserId, group.name, group.avatar_storage_key ?: "")
        }
        _groupSettingsChangedEvent.tryEmit(groupId)
    }

    internal suspend fun handleGroupJoined(data: JsonObject, myUserId: Int) {
        // Runs only while this user is the current owner; both refreshes use that owner.
        val owner = currentOwner()?.takeIf { it.userId == myUserId } ?: return
        L.d("CHAT: Joined group ${data.int("group_id")}")
        fetchGroupList(owner)
        fetchConversationsForOwner(false, owner)
    }

    internal suspend fun handleGroupMemberProfileChange(event: JsonObject, data: JsonObject, myUserId: Int) {
        val groupId = data.int("group_id") ?: error("Type 207 缺少 group_id")
        val userId = data.int("user_id") ?: error("Type 207 缺少 user_id")
        data.str("card_name")?.let { cardName ->
            groupDao.forceUpdateCardName(groupId, userId, myUserId, cardName)
            // The card name is also written into stored messages in the group's conversation, when
            // one exists.
            conversationDao.getConversationIdByGroupId(groupId, myUserId)?.let { messageDao.updateSenderCardName(userId, it, myUserId, cardName) }
        }
        (parseAvatarStoragePatch(data, 207) as? AvatarStoragePatch.Value)?.let {
            groupDao.forceUpdateMemberAvatar(groupId, userId, myUserId, it.key)
        }
        // The cached update time for this member is dropped, so the next member lookup is not
        // skipped as recent.
        synchronized(memberCacheUpdateTimes) { memberCacheUpdateTimes.remove("$groupId:$userId") }
        L.d("CHAT: Group member profile changed group=$groupId user=$userId seq=${event.get("seq")}")
        _groupMemberProfileChangedEvent.tryEmit(groupId)
    }

    internal suspend fun handleFriendRelationChange(data: JsonObject, myUserId: Int) {
        val friendId = data.int("friend_id") ?: data.int("user_id") ?: error("Type 208 缺少 friend_id")
        val action = data.str("action") ?: error("Type 208 缺少 action")
        // An unknown action changes nothing locally but is still emitted.
        when (action) {
            "blocked" -> friendDao.updateBlocked(friendId, true, myUserId)
            "unblocked" -> friendDao.restoreUnblockedFriend(friendId, myUserId)
            "deleted" -> friendDao.deleteFriend(friendId, myUserId)
        }
        _friendRelationChangedEvent.tryEmit(FriendRelationWsEvent(myUserId, friendId.toLong(), action))
    }

    internal suspend fun handleGroupMemberRoleChange(data: JsonObject, myUserId: Int, ownerEpoch: Long) {
        val groupId = data.int("group_id") ?: error("Type 209 缺少 group_id")
        val userId = data.int("user_id") ?: error("Type 209 缺少 user_id")
        val newRole = data.int("role") ?: data.int("new_role") ?: error("Type 209 缺少 role")
        HandleGroupMemberRoleChangeBlock(userId, myUserId, this, groupId, newRole)()
        _groupMemberRoleChangedEvent.tryEmit(GroupMemberRoleChangeEvent(AccountEpochSnapshot(myUserId, ownerEpoch), groupId, userId, newRole))
    }

    internal suspend fun handleGroupMemberExit(data: JsonObject, myUserId: Int) {
        val groupId = data.int("group_id") ?: error("Type 210 缺少 group_id")
        val userId = data.int("user_id") ?: error("Type 210 缺少 user_id")
        // When this account leaves, the group and its conversation go. For another member, only
        // that member row goes, and member_count is updated when the event has one.
        if (userId == myUserId) {
            groupDao.deleteGroup(groupId, myUserId)
            conversationDao.getConversationIdByGroupId(groupId, myUserId)?.let { conversationDao.deleteById(it, myUserId) }
        } else {
            groupDao.deleteMember(groupId, userId, myUserId)
            data.int("member_count")?.let { groupDao.updateMemberCount(groupId, myUserId, it) }
        }
        _groupSettingsChangedEvent.tryEmit(groupId)
    }

    /** Type 113: real-name status lives with the bindings snapshot. */
    internal suspend fun handleRealNameSync(data: JsonObject, myUserId: Int, ownerEpoch: Long) {
        L.d("CHAT: Real-name status changed: ${data.get("status")}")
        authRepository.fetchBindingsSnapshot(myUserId, ownerEpoch)
    }

    internal suspend fun handlePhoneBindingChange(data: JsonObject, myUserId: Int, ownerEpoch: Long) {
        accountManager.runIfCurrentAccountEpoch(myUserId, ownerEpoch) {
            // A missing phone is stored as an empty string. It is written only while the owner
            // epoch is current.
            accountManager.updateProfile(phone = data.str("phone") ?: "")
        }
        authRepository.fetchBindingsSnapshot(myUserId, ownerEpoch)
    }

    internal fun handleFavoriteEvent(data: JsonObject) {
        val action = data.str("action") ?: error("Type 109 缺少 action")
        val item = data.get("item")?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, FavoriteListItem::class.java) }
        // The favorite id comes from favorite_id, then the item's id, then an empty string.
        _favoriteEvent.tryEmit(FavoriteWsEvent(action, data.str("favorite_id") ?: item?.id ?: "", item))
    }

    internal fun handleDynamicPostEvent(data: JsonObject, myUserId: Int) {
        _dynamicPostEvent.tryEmit(
            DynamicPostWsEvent(
                recipientUserId = myUserId,
                action = data.str("action") ?: error("Type 110 缺少 action"),
                dynamicPostId = data.str("dynamic_post_id"),
                version = data.get("version")?.takeUnless { it.isJsonNull }?.asLong ?: 0L,
                authorId = data.get("author_id")?.takeUnless { it.isJsonNull }?.asLong,
                liked = data.bool("liked"),
            )
        )
    }

    internal fun handleDynamicPostInteractionEvent(data: JsonObject, myUserId: Int) {
        val fields = parseDynamicPostInteractionChangeFields(data)
        _dynamicPostInteractionEvent.tryEmit(
            DynamicPostInteractionWsEvent(myUserId, data.str("dynamic_post_id") ?: error("Type 111 缺少 dynamic_post_id"), fields.liked, fields.commentId)
        )
    }
}

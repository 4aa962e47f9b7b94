/*
 * Runs a logged-in restart: it falls back to cold initialization when accountManager requires it,
 * otherwise connects the WebSocket with buffering on, syncs from the locally stored sequence, then
 * flushes the buffer and pending read reports. The owner's userId and epoch are passed to the
 * buffering, flushing and timeline calls, so each step is scoped to that account snapshot.
 * Buffering starts before connect so that messages arriving during the sync are held until
 * flushBuffer. A connection timeout or a failed sync returns early, and only the full path records
 * sync status and refreshes presence, bindings and profile.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 热启动流程（已登录，有本地缓存）- WebSocket-First 架构
 * 
 * 四步走：
 * Step 1 - 读取本地 minSeq
 * Step 2 - 建立 WebSocket 连接（开启静默缓冲）
 * Step 3 - 同步断线期间离线消息（带重试）
 * Step 4 - 合并缓冲消息，切换实时模式
 */
internal suspend fun ChatRepository.runWarmStart(owner: AccountEpochSnapshot) {
    if (accountManager.needsColdStart(owner.userId)) {
        initializeCold(owner)
        return
    }
    try {
        val myId = owner.userId
        reconcileStuckSendingOnce(myId)
        
        // ═══════════════════════════════════════════
        // Step 1 - 读取本地 minSeq
        // ═══════════════════════════════════════════
        val localMinSeq = accountManager.getLastSyncedSeq(myId)
        // These counts only feed the log line and the empty-friend warning below; they do not
        // change the flow.
        val localFriendCount = withContext(Dispatchers.IO) {
            friendDao.getAllFriendsOnce(myId).size
        }
        val localConvCount = withContext(Dispatchers.IO) {
            conversationDao.getConversationCount(myId)
        }
        
        L.d("CHAT: [Warm Start] Step 1 - Local watermark: $localMinSeq, Room friends: $localFriendCount, conversations: $localConvCount")
        
        if (localFriendCount == 0) {
            L.w("CHAT: ⚠️ [Warm Start] Room friend list is EMPTY at warm start entry!")
        }
        
        // ═══════════════════════════════════════════
        // Step 2 - 建立 WebSocket 连接（开启静默缓冲）
        // ═══════════════════════════════════════════
        L.d("CHAT: [Warm Start] Step 2 - Connect WS with buffering...")
        
        // 启动缓冲（WebSocket 连接前生效）
        wsManager.startBuffering(myId, owner.epoch)
        
        // 连接 WebSocket
        wsManager.connect()
        
        // 等待 WebSocket 连接建立（最多 10s）
        val connected = waitForWsConnection(10_000L)
        // The timeline owner is set with latestSeq at the local watermark before the connection
        // result is checked, so it is in place even on the timeout return.
        ensureTimelineOwner(myId, owner.epoch, earliestSeq = 0, latestSeq = localMinSeq)
        if (!connected) {
            L.w("CHAT: [Warm Start] WS connection timeout, will retry via auto-reconnect")
            // On this path the buffer is not flushed and no sync runs here; recovery depends on
            // the reconnect callback marked here.
            wsManager.markNeedsReconnectCallback()
            return
        }
        wsManager.cancelPendingReconnectCallback()
        
        // ═══════════════════════════════════════════
        // Step 3 - 同步断线期间离线消息（带重试）
        // ═══════════════════════════════════════════
        L.d("CHAT: [Warm Start] Step 3 - Sync with retry...")
        
        val syncSuccess = syncWithRetry(
            minSeq = localMinSeq,
            maxRetries = 5,
            initialDelay = 1000L,
            maxDelay = 30000L,
            owner = owner
        )
        
        if (!syncSuccess) {
            // 同步失败：仍然切换到实时模式，并安排时间线恢复
            L.w("CHAT: [Warm Start] Sync failed after retries, switching to live mode anyway")
            scheduleTimelineRecovery(owner)
            // The watermark is re-read after the sync attempt so the bound reflects whatever
            // sequence the sync left stored.
            ensureTimelineOwner(
                myId,
                owner.epoch,
                earliestSeq = 0,
                latestSeq = accountManager.getLastSyncedSeq(myId)
            )
            wsManager.flushBuffer(myId, owner.epoch)
            flushPendingReadReports(owner)
            _warmStartError.emit("同步历史消息失败，部分消息可能缺失")
            return
        }
        
        // ═══════════════════════════════════════════
        // Step 4 - 合并缓冲消息，切换实时模式
        // ═══════════════════════════════════════════
        L.d("CHAT: [Warm Start] Step 4 - Flush buffer and switch to live mode...")

        ensureTimelineOwner(
            myId,
            owner.epoch,
            earliestSeq = 0,
            latestSeq = accountManager.getLastSyncedSeq(myId),
        )
        wsManager.flushBuffer(myId, owner.epoch)
        flushPendingReadReports(owner)
        recordSyncStatus(owner, isColdStart = false)

        // 同步好友在线状态
        syncFriendPresence()

        // 静默刷新：拉取绑定状态快照 + 用户资料
        authRepository.fetchBindingsSnapshot(myId, owner.epoch)
        fetchUserProfileForOwner(owner)
        
        L.d("CHAT: [Warm Start] Complete!")
        
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being swallowed by the
        // generic catch below.
        throw e
    } catch (e: Exception) {
        ensureTimelineOwner(owner.userId, owner.epoch, earliestSeq = 0, latestSeq = 0)
        L.e("CHAT: Warm start failed", e)
    }
}

/*
 * Queues popup system notices and records, per account, which notice keys have already been
 * queued, so each one pops up only once. handleSystemCard does its work only inside the account
 * manager's epoch check. There it drops non-popup cards, builds the event, skips keys that are
 * already persisted or queued, and then persists the key before appending the event. Consumers
 * observe queue, call dismissFirst to remove the head, and call clear to empty it; clearing leaves
 * the persisted keys untouched.
 */
package com.example.ppim.data.local

import android.content.Context

import com.example.ppim.util.L
import com.google.gson.JsonObject

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 系统通知队列管理器（按账户隔离）。
 *
 * - 仅负责：按账户持久化「已展示」公告（防止重复弹窗）+ 弹窗排队。
 * - 已展示集合按账户隔离在独立 SharedPreferences 文件（ppim_notif_<userId>）。
 * - 通过 AccountManager.runIfCurrentAccountEpoch 校验，防止账户切换后旧账户事件被派发。
 */
@Singleton
class SystemNoticeManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val accountManager: AccountManager
) {
    private val _queue = MutableStateFlow<List<SystemNoticeEvent>>(emptyList())
    val queue: StateFlow<List<SystemNoticeEvent>> = _queue.asStateFlow()

    private fun prefs(userId: Int) =
        context.getSharedPreferences("ppim_notif_$userId", Context.MODE_PRIVATE)

    private fun shownKeys(userId: Int): Set<String> =
        prefs(userId).getStringSet(KEY_SHOWN, emptySet()) ?: emptySet()

    /**
     * 处理一条系统卡片消息对应的通知事件。
     * @return userId 无效时返回 false，否则返回 AccountManager.runIfCurrentAccountEpoch 的结果。
     */
    fun handleSystemCard(
        contentObj: JsonObject,
        messageId: String,
        userId: Int,
        expectedEpoch: Long
    ): Boolean {
        // Non-positive ids are rejected before the account check, and no preferences file is
        // opened for them.
        if (userId <= 0) return false
        return accountManager.runIfCurrentAccountEpoch(userId, expectedEpoch) {
            // Only a popup value of exactly 1 is queued; a missing or null value counts as 0.
            if ((contentObj.get("popup")?.takeIf { !it.isJsonNull }?.asInt ?: 0) != 1) {
                // 非弹窗通知：不入队
                return@runIfCurrentAccountEpoch
            }
            val event = SystemNoticeEvent.fromContent(contentObj, messageId, userId, expectedEpoch)
                ?: return@runIfCurrentAccountEpoch
            if (event.dedupKey in shownKeys(userId)) return@runIfCurrentAccountEpoch
            if (_queue.value.any { it.dedupKey == event.dedupKey }) return@runIfCurrentAccountEpoch
            // 进入队列即视作"已展示"，已展示集合防重弹。
            markShown(userId, event.dedupKey)
            _queue.value = _queue.value + event
            L.d("NOTICE: enqueue popup notice | key=${event.dedupKey} | userId=$userId | queue=${_queue.value.size}")
        }
    }

    fun dismissFirst() {
        // drop(1) on an empty queue yields an empty list, so calling this with nothing queued has
        // no effect.
        _queue.value = _queue.value.drop(1)
    }

    fun clear() {
        _queue.value = emptyList()
    }

    private fun markShown(userId: Int, key: String) {
        val current = shownKeys(userId)
        if (key in current) return
        // The plus operator builds a new set instead of mutating the one returned by getStringSet.
        var updated = current + key
        // This caps the stored keys at 500; a 501st key trims the set back to 500 entries.
        if (updated.size > 500) {
            updated = updated.toList().takeLast(500).toSet()
        }
        prefs(userId).edit().putStringSet(KEY_SHOWN, updated).apply()
    }

    private companion object {
        const val KEY_SHOWN = "shown_notices"
    }
}

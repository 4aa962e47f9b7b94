/*
 * Keeps every signed-in account and the current account id in encrypted preferences. Each account
 * also gets its own plain preferences file, which holds sync cursors, the cold-start flag, pending
 * read reports and unread reconciliation versions. Each login, switch, logout-to-empty or clear
 * advances one in-memory epoch counter. Callers capture a (userId, epoch) snapshot before async
 * work and hand it back, and the write only lands if that account and epoch are still current.
 * Most mutating methods are @Synchronized on this instance, so the epoch check and the write that
 * follows happen under one lock.
 */
package com.example.ppim.data.local

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.push.DeviceTokenManager
import com.example.ppim.push.PushDeeplinkBus
import com.example.ppim.util.L
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Scoped as a singleton, so the epoch counter, the activation map and the pending logout fields
 * are one shared copy for every injector in that component.
 */
@Singleton
class AccountManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sessionCipher: SessionCipher,
    private val notificationHelper: NotificationHelper
) {
    companion object {
        /**
         * Checked only by isAtAccountLimit and canAddAccount; saveLoginInfo appends without
         * testing it.
         */
        const val MAX_ACCOUNT_COUNT = 10
        /**
         * getPendingReadReports scans the whole sync file, and parsePendingReadReport drops any
         * key without this prefix, so other keys in that file never show up as reports.
         */
        private const val PENDING_READ_PREFIX = "pending_read_"
    }

    private val gson = Gson()
    // 单调递增的账号代次，每次激活或退出账号都会推进
    private val accountEpoch = AtomicLong(0)
    // 每个账号最后一次被激活时的代次
    private val lastActivationEpochByUser = mutableMapOf<Int, Long>()

    // 加密存储初始化失败时删除旧文件后重建
    private fun createAuthPrefs(ctx: Context): SharedPreferences {
        // If the first build throws, the file is deleted and built once more. That second build is
        // outside the try, so a second failure propagates out of the authPrefs initializer and
        // construction fails.
        return try {
            buildEncryptedPrefs(ctx)
        } catch (e: Throwable) {
            L.e("ACCOUNT: EncryptedSharedPreferences init failed, resetting: ${e.message}")
            CrashManager.addBreadcrumb(
                Breadcrumb.Category.STATE_CHANGE,
                "EncryptedSharedPreferences 初始化失败，已重置",
                mapOf("error" to (e.message ?: e.javaClass.simpleName))
            )
            // Errors from deletion are swallowed so the rebuild below still runs.
            try { ctx.deleteSharedPreferences("ppim_auth_prefs_v2") } catch (ignored: Throwable) {}
            buildEncryptedPrefs(ctx)
        }
    }

    /**
     * Key names use deterministic SIV encryption, so lookups by a fixed name such as
     * current_user_id still work; values use GCM. The file name must match the one deleted in
     * createAuthPrefs.
     */
    private fun buildEncryptedPrefs(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            "ppim_auth_prefs_v2",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // 保存登录信息并切换为当前账号，同时重置该账号的同步游标
    @Synchronized
    fun saveLoginInfo(
        token: String,
        userId: Int,
        username: String,
        nickname: String,
        maxSeq: Long,
        avatarStorageKey: String? = null,
        phone: String? = null,
        sex: Int? = null,
        birthday: String? = null,
        description: String? = null,
        dynamicPostEnabled: Boolean? = null
    ) {
        // A null sex is stored as 0, the same default that getSex returns.
        val accountInfo = AccountInfo(
            userId = userId,
            token = token,
            username = username,
            nickname = nickname,
            avatarStorageKey = avatarStorageKey,
            phone = phone,
            sex = sex ?: 0,
            birthday = birthday,
            description = description,
            dynamicPostEnabled = dynamicPostEnabled
        )
        // An existing entry is replaced in place, which keeps its position; a new one is appended.
        // Position matters because returnToAccountSwitch and removeAccount pick the first entry.
        val accounts = getAllAccounts().toMutableList()
        val index = accounts.indexOfFirst { it.userId == userId }
        if (index >= 0) {
            accounts[index] = accountInfo
        } else {
            accounts.add(accountInfo)
        }
        saveAllAccounts(accounts)
        // apply writes to disk later, but SharedPreferences updates its in-memory copy at once, so
        // getCurrentUserId sees the new id immediately.
        authPrefs.edit().putInt("current_user_id", userId).apply()

        // Every login restarts sync from zero. For example, a re-login of a user whose
        // last_synced_seq was 500 sets it to 0 and sets needs_cold_start.
        val syncPrefs = getSyncPrefs(userId)
        syncPrefs.edit()
            .putLong("current_max_seq", 0)
            .putLong("last_synced_seq", 0)
            .putLong("last_local_acked_seq", 0)
            .putBoolean("needs_cold_start", true)
            .apply()

        _currentAccountFlow.value = accountInfo
        // The new epoch invalidates every snapshot taken earlier, including ones from a previous
        // session of this same user. Storing it in lastActivationEpochByUser makes it this
        // account's removal ticket.
        val epoch = accountEpoch.incrementAndGet()
        _activeAccountEpoch.value = AccountEpochSnapshot(userId, epoch)
        lastActivationEpochByUser[userId] = epoch
        notificationHelper.cancelAllNotifications()
        PushDeeplinkBus.discardIfNotOwnedBy(userId)
        CrashManager.setUserId(userId.toString())
        CrashManager.updateContext("username", username)
        CrashManager.addBreadcrumb(
            Breadcrumb.Category.STATE_CHANGE,
            "登录成功",
            mapOf("user_id" to userId.toString())
        )
        // false marks a fresh login, true (in switchAccount) a switch. With replay 1 and one extra
        // buffer slot, tryEmit does not suspend, and late subscribers receive the latest event.
        _accountSwitchedEvent.tryEmit(AccountSwitchEvent(userId, false))

        L.d("ACCOUNT: Saved login info for user $userId, needsColdStart=true")
    }

    // 获取所有账号
    fun getAllAccounts(): List<AccountInfo> {
        // A missing key and an unparseable value both yield an empty list, so corrupt JSON looks
        // like "no accounts" until the next saveAllAccounts overwrites it.
        val json = authPrefs.getString("accounts", null) ?: return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps the List<AccountInfo> element type for Gson.
            val type = object : TypeToken<List<AccountInfo>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            L.e("ACCOUNT: Failed to parse accounts: ${e.message}")
            emptyList()
        }
    }

    private val _currentAccountFlow: MutableStateFlow<AccountInfo?> = MutableStateFlow(null)
    val currentAccountFlow: StateFlow<AccountInfo?> = _currentAccountFlow.asStateFlow()

    /**
     * Returns null when the stored current id has no matching entry in the list.
     */
    fun getCurrentAccount(): AccountInfo? {
        val userId = getCurrentUserId() ?: return null
        return getAllAccounts().find { it.userId == userId }
    }

    // 检查是否达到最大账号数
    fun isAtAccountLimit(): Boolean {
        return getAllAccounts().size >= MAX_ACCOUNT_COUNT
    }

    // 检查是否可以添加新账号
    fun canAddAccount(userId: Int): Boolean {
        val accounts = getAllAccounts()
        // Re-login of an account already listed does not grow the list, so it is allowed even at
        // the limit. For example, with 10 accounts a listed id returns true and a new id returns
        // false.
        if (accounts.any { it.userId == userId }) return true
        return accounts.size < MAX_ACCOUNT_COUNT
    }

    // 切换到账号列表中的第一个账号，没有账号时返回false
    fun returnToAccountSwitch(): Boolean {
        // The first entry may be the current account itself; switchAccount then re-activates it
        // with a fresh epoch.
        val nextAccount = getAllAccounts().firstOrNull() ?: run {
            L.d("ACCOUNT: returnToAccountSwitch - no available accounts")
            return false
        }

        L.d("ACCOUNT: returnToAccountSwitch → switching to ${nextAccount.userId}")
        return switchAccount(nextAccount.userId)
    }

    // 切换当前账号
    @Synchronized
    fun switchAccount(userId: Int): Boolean {
        // An unknown id returns false before any state is touched.
        val accounts = getAllAccounts()
        val account = accounts.find { it.userId == userId } ?: return false

        sessionCipher.clear()
        authPrefs.edit().putInt("current_user_id", userId).apply()

        _currentAccountFlow.value = account
        // As in saveLoginInfo, the epoch advances even when switching to the account that is
        // already current. Any in-flight work holding the old snapshot is rejected afterwards.
        val epoch = accountEpoch.incrementAndGet()
        _activeAccountEpoch.value = AccountEpochSnapshot(userId, epoch)
        lastActivationEpochByUser[userId] = epoch

        // 切换账号时取消所有通知
        notificationHelper.cancelAllNotifications()
        PushDeeplinkBus.discardIfNotOwnedBy(userId)

        CrashManager.setUserId(userId.toString())
        CrashManager.updateContext("username", account.username)
        // Emitted before the token upload, so subscribers learn of the switch even if that upload
        // throws.
        _accountSwitchedEvent.tryEmit(AccountSwitchEvent(userId, true))
        // 切账号后重新上报推送 token
        try {
            // Exceptions here are only logged, so the switch still reports success.
            DeviceTokenManager.uploadIfLoggedIn(context, true)
        } catch (e: Exception) {
            L.w("ACCOUNT: 切账号后极光 token 上报异常: $e")
        }
        // A switch leaves the target's needs_cold_start flag as stored, unlike saveLoginInfo,
        // which forces it to true.
        L.d("ACCOUNT: Switched to account $userId, needsColdStart=${needsColdStart(userId)}")
        return true
    }

    // 仅当快照仍是当前账号与代次时才移除该账号
    @Synchronized
    internal fun removeAccountIfCurrentEpoch(
        owner: AccountEpochSnapshot,
        keepLocalData: Boolean = false,
        autoSwitchToOther: Boolean = true
    ): Boolean {
        // The epoch check and the removal run under one lock, so no switch can slip in between
        // them.
        if (!isCurrentAccountEpoch(owner.userId, owner.epoch)) return false
        removeAccount(owner.userId, keepLocalData, autoSwitchToOther)
        return true
    }

    // 移除非当前账号，并返回其删除票据
    @Synchronized
    internal fun removeNonCurrentAccountAndGetTicket(userId: Int): AccountEpochSnapshot? {
        // Rejects ids that are not positive and the current account. getRemovalTicket returns null
        // for an account never activated or registered in init.
        if (userId <= 0 || getCurrentUserId() == userId) return null
        val ticket = getRemovalTicket(userId) ?: return null
        // The ticket is returned so the caller can later pass it to runIfRemovalTicketCurrent;
        // removeAccount leaves the activation map untouched, so the ticket stays valid.
        if (!removeNonCurrentAccountIfActivationEpoch(ticket)) return null
        return ticket
    }

    // 仅当账号不是当前账号且激活代次匹配时移除
    @Synchronized
    internal fun removeNonCurrentAccountIfActivationEpoch(owner: AccountEpochSnapshot): Boolean {
        if (owner.userId <= 0 || getCurrentUserId() == owner.userId) return false
        // A re-activation after the ticket was taken changes the stored epoch. For example, a
        // ticket at epoch 3 and a re-login at epoch 5 make this return false.
        val ownerEpoch = lastActivationEpochByUser[owner.userId] ?: return false
        if (ownerEpoch != owner.epoch) return false
        // An account already gone from the list returns false instead of running removal again.
        if (getAllAccounts().none { it.userId == owner.userId }) return false
        removeAccount(owner.userId, keepLocalData = false)
        return true
    }

    // 移除账号；若移除的是当前账号，可自动切换到其他账号
    @Synchronized
    fun removeAccount(userId: Int, keepLocalData: Boolean = false, autoSwitchToOther: Boolean = true) {
        // The shortened list is persisted before any switch, so switchAccount and the fallback
        // below both see it without the removed entry.
        val accounts = getAllAccounts().toMutableList()
        accounts.removeAll { it.userId == userId }
        saveAllAccounts(accounts)

        // With keepLocalData true, the sync and notification files survive, so a later login of
        // the same user can find them.
        if (!keepLocalData) {
            context.deleteSharedPreferences("ppim_sync_$userId")
            context.deleteSharedPreferences("ppim_notif_$userId")
        }

        // The current account is compared after the list write; removing a non-current account
        // leaves the current id, epoch and flows unchanged.
        val currentId = getCurrentUserId()
        if (currentId == userId) {
            // switchAccount gives the next account a new epoch and updates the flows.
            val nextAccount = if (autoSwitchToOther) accounts.firstOrNull() else null
            if (nextAccount != null) {
                switchAccount(nextAccount.userId)
            } else {
                // With no account left, the current id is cleared and the epoch advances with no
                // snapshot to match it. Every outstanding snapshot then fails
                // isCurrentAccountEpoch.
                authPrefs.edit().remove("current_user_id").apply()
                _currentAccountFlow.value = null
                accountEpoch.incrementAndGet()
                _activeAccountEpoch.value = null
                notificationHelper.cancelAllNotifications()
                PushDeeplinkBus.discardIfNotOwnedBy(null)
                CrashManager.setUserId("")
                CrashManager.updateContext("username", "")
            }
        }
        L.d("ACCOUNT: Removed account $userId, keepLocalData=$keepLocalData, autoSwitchToOther=$autoSwitchToOther")
    }

    // 清除所有账号
    @Synchronized
    fun clearAll() {
        // 清除所有账号的同步状态
        getAllAccounts().forEach { account ->
            context.deleteSharedPreferences("ppim_sync_${account.userId}")
            context.deleteSharedPreferences("ppim_notif_${account.userId}")
        }
        // clear() drops the account list and the current id together. The per-user files are
        // deleted above, before the list they are read from disappears.
        authPrefs.edit().clear().apply()
        _currentAccountFlow.value = null
        // Advancing the epoch makes every snapshot taken before the clear stale.
        accountEpoch.incrementAndGet()
        _activeAccountEpoch.value = null
        notificationHelper.cancelAllNotifications()
        PushDeeplinkBus.discardIfNotOwnedBy(null)
        CrashManager.setUserId("")
        CrashManager.updateContext("username", "")
        L.d("ACCOUNT: Cleared all accounts")
    }

    // 登录凭据与账号列表存于加密 SharedPreferences
    private val authPrefs: SharedPreferences = createAuthPrefs(context)

    /** 获取指定用户的同步偏移量存储 */
    private fun getSyncPrefs(userId: Int): SharedPreferences =
        context.getSharedPreferences("ppim_sync_$userId", Context.MODE_PRIVATE)

    /**
     * The default argument reads the current id at each call. With no current user, or a
     * never-written flag, the answer is true.
     */
    fun needsColdStart(userId: Int = getCurrentUserId() ?: 0): Boolean {
        if (userId == 0) return true
        return getSyncPrefs(userId).getBoolean("needs_cold_start", true)
    }

    // 重置同步游标并标记需要冷启动，同步写入
    @Synchronized
    fun markNeedsColdStart(userId: Int): Boolean {
        // commit writes synchronously and reports success. It has no epoch check, so it works for
        // any positive id, current or not.
        if (userId <= 0) return false
        val committed = getSyncPrefs(userId).edit()
            .putLong("current_max_seq", 0L)
            .putLong("last_synced_seq", 0L)
            .putLong("last_local_acked_seq", 0L)
            .putBoolean("needs_cold_start", true)
            .commit()
        L.d("ACCOUNT: Marked $userId as needs cold start, committed=$committed")
        return committed
    }

    // 仅当账号与代次仍为当前时才标记冷启动完成
    @Synchronized
    fun completeColdStart(userId: Int, expectedEpoch: Long): Boolean {
        // Only the flag flips; the cursors keep their values. The epoch check keeps a cold start
        // begun in an earlier session from clearing the new session's flag.
        if (userId == 0 || !isCurrentAccountEpoch(userId, expectedEpoch)) return false
        getSyncPrefs(userId).edit()
            .putBoolean("needs_cold_start", false)
            .apply()
        L.d("ACCOUNT: Cold start completed for $userId")
        return true
    }

    fun getCurrentMaxSeq(userId: Int = getCurrentUserId() ?: 0): Long {
        if (userId == 0) return 0
        return getSyncPrefs(userId).getLong("current_max_seq", 0)
    }

    /**
     * No ordering check, so unlike advanceLastSyncedSeq this can also move the value backward.
     */
    fun updateMaxSeq(maxSeq: Long, userId: Int = getCurrentUserId() ?: 0) {
        if (userId == 0) return
        getSyncPrefs(userId).edit()
            .putLong("current_max_seq", maxSeq)
            .apply()
    }

    fun getLastSyncedSeq(userId: Int = getCurrentUserId() ?: 0): Long {
        if (userId == 0) return 0
        return getSyncPrefs(userId).getLong("last_synced_seq", 0L)
    }

    // 冷启动前清零全部同步游标
    @Synchronized
    fun beginColdStartReset(userId: Int, expectedEpoch: Long): Boolean {
        // Same reset as markNeedsColdStart, but guarded by the account epoch.
        if (userId <= 0 || !isCurrentAccountEpoch(userId, expectedEpoch)) return false
        return getSyncPrefs(userId).edit()
            .putLong("current_max_seq", 0)
            .putLong("last_synced_seq", 0L)
            .putLong("last_local_acked_seq", 0L)
            .putBoolean("needs_cold_start", true)
            .commit()
    }

    // 只向前推进last_synced_seq
    @Synchronized
    fun advanceLastSyncedSeq(seq: Long, userId: Int, expectedEpoch: Long): Boolean {
        if (userId == 0 || !isCurrentAccountEpoch(userId, expectedEpoch)) return false
        val prefs = getSyncPrefs(userId)
        // An equal or older seq counts as success without a write. For example, with 120 stored,
        // seq 100 returns true and leaves 120, while seq 130 commits 130.
        if (seq <= prefs.getLong("last_synced_seq", 0)) return true
        return prefs.edit().putLong("last_synced_seq", seq).commit()
    }

    fun getLastLocalAckedSeq(userId: Int = getCurrentUserId() ?: 0): Long {
        if (userId == 0) return 0
        return getSyncPrefs(userId).getLong("last_local_acked_seq", 0L)
    }

    // 只向前推进本地ACK水位线
    @Synchronized
    fun updateLastLocalAckedSeq(seq: Long, userId: Int, expectedEpoch: Long): Boolean {
        // Returns true whether or not the mark moved; apply is asynchronous, so the result does
        // not report the disk write.
        if (userId == 0 || !isCurrentAccountEpoch(userId, expectedEpoch)) return false
        val prefs = getSyncPrefs(userId)
        val currentLastAcked = prefs.getLong("last_local_acked_seq", 0L)
        if (seq > currentLastAcked) {
            prefs.edit().putLong("last_local_acked_seq", seq).apply()
        }
        return true
    }

    // 持久化待发送的已读上报，只保留每个会话最新的消息ID
    @Synchronized
    internal fun savePendingReadReport(
        convId: Int,
        convType: Int,
        lastReadMsgId: String,
        userId: Int,
        expectedEpoch: Long
    ): Boolean {
        // convType must be 0, 1 or 2, and the message id must be a non-empty run of digits.
        if (convId <= 0 || convType !in 0..2 || !lastReadMsgId.isMessageId()) return false
        if (!isCurrentAccountEpoch(userId, expectedEpoch)) return false
        val prefs = getSyncPrefs(userId)
        val key = PENDING_READ_PREFIX + convId
        // A malformed stored entry parses to null and is treated as absent.
        val previous = parsePendingReadReport(key, prefs.getString(key, null))
        // The larger id wins. For example, stored "1:995" and new "1000" store 1000, since the
        // longer digit string is greater; stored "1:1200" and new "1100" keep 1200.
        val newestId = previous?.takeIf { it.lastReadMsgId.compareMessageIds(lastReadMsgId) >= 0 }
            ?.lastReadMsgId ?: lastReadMsgId
        // Nothing is written when neither the type nor the id changes; a type change with the same
        // id still writes.
        if (previous?.convType == convType && previous.lastReadMsgId == newestId) return true
        return prefs.edit().putString(key, "$convType:$newestId").commit()
    }

    // 读取当前账号所有待发送的已读上报，按会话ID排序
    @Synchronized
    internal fun getPendingReadReports(userId: Int, expectedEpoch: Long): List<PendingReadReport> {
        if (!isCurrentAccountEpoch(userId, expectedEpoch)) return emptyList()
        // all returns a snapshot of the whole file. Non-string values and non-report keys parse to
        // null and drop out, and the sort is on the numeric convId.
        return getSyncPrefs(userId).all.mapNotNull { (key, value) ->
            parsePendingReadReport(key, value as? String)
        }.sortedBy { it.convId }
    }

    // 返回尚未完成的未读重算版本，没有则返回null
    @Synchronized
    internal fun unreadReconciliationVersion(userId: Int, epoch: Long): Long? {
        if (!isCurrentAccountEpoch(userId, epoch)) return null
        val prefs = getSyncPrefs(userId)
        val requested = prefs.getLong("unread_reconcile_v1", 0L)
        // The requested counter starts at 0 and the completed marker defaults to -1, so a fresh
        // account reports version 0 as pending. After completing 0, this returns null until the
        // next request raises the counter to 1.
        return requested.takeIf { prefs.getLong("unread_reconciled_v1", -1L) != it }
    }

    // 请求一次新的未读重算
    @Synchronized
    internal fun requestUnreadReconciliation(userId: Int, epoch: Long): Boolean {
        if (!isCurrentAccountEpoch(userId, epoch)) return false
        val prefs = getSyncPrefs(userId)
        // Raising the counter supersedes any run already in progress for the old version.
        return prefs.edit()
            .putLong("unread_reconcile_v1", prefs.getLong("unread_reconcile_v1", 0L) + 1L)
            .commit()
    }

    // 仅当版本仍是最新请求时确认未读重算完成
    @Synchronized
    internal fun completeUnreadReconciliation(userId: Int, epoch: Long, version: Long): Boolean {
        if (!isCurrentAccountEpoch(userId, epoch)) return false
        val prefs = getSyncPrefs(userId)
        // If a new request arrived while a run was working, that run's version is stale and is
        // rejected, so the newer version stays pending.
        if (prefs.getLong("unread_reconcile_v1", 0L) != version) return false
        return prefs.edit().putLong("unread_reconciled_v1", version).commit()
    }

    // 服务端确认后只清除不比确认ID更新的待发送已读
    @Synchronized
    internal fun confirmPendingReadReport(
        convId: Int,
        confirmedMsgId: String,
        userId: Int,
        expectedEpoch: Long
    ): Boolean {
        // A missing entry counts as already confirmed and returns true.
        if (!confirmedMsgId.isMessageId() || !isCurrentAccountEpoch(userId, expectedEpoch)) return false
        val prefs = getSyncPrefs(userId)
        val key = PENDING_READ_PREFIX + convId
        val current = parsePendingReadReport(key, prefs.getString(key, null)) ?: return true
        // Only an entry no newer than the confirmed id is removed. For example, stored 1005 with
        // confirmed 1000 is kept so the newer read can still be sent.
        return if (current.lastReadMsgId.compareMessageIds(confirmedMsgId) <= 0) {
            prefs.edit().remove(key).commit()
        } else {
            true
        }
    }

    // 解析 "pending_read_<convId>" -> "<convType>:<msgId>"
    private fun parsePendingReadReport(key: String, raw: String?): PendingReadReport? {
        // convType is not range-checked here, unlike savePendingReadReport; the id after the first
        // colon must be all digits.
        if (!key.startsWith(PENDING_READ_PREFIX) || raw == null) return null
        val convId = key.removePrefix(PENDING_READ_PREFIX).toIntOrNull()?.takeIf { it > 0 }
            ?: return null
        val parts = raw.split(':', limit = 2)
        if (parts.size != 2) return null
        val convType = parts[0].toIntOrNull() ?: return null
        if (!parts[1].isMessageId()) return null
        return PendingReadReport(convId, convType, parts[1])
    }

    private fun String.isMessageId(): Boolean = isNotEmpty() && all(Char::isDigit)

    // 纯数字消息ID：先比较长度，长度相等再按字典序比较
    private fun String.compareMessageIds(other: String): Int {
        // The length-first order matches numeric order only when neither id has leading zeros. For
        // example, "99" sorts below "100".
        if (length != other.length) return length.compareTo(other.length)
        return compareTo(other)
    }

    // 一次性读取当前账号的userId、token与代次
    @Synchronized
    internal fun getAuthSessionSnapshot(): AuthSessionSnapshot? {
        // Id, token and epoch are read under one lock, so they describe the same moment. A blank
        // token yields null.
        val account = getCurrentAccount() ?: return null
        if (account.userId <= 0 || account.token.isBlank()) return null
        return AuthSessionSnapshot(account.userId, account.token, accountEpoch.get())
    }

    @Synchronized
    internal fun getAccountEpochSnapshot(): AccountEpochSnapshot? {
        // The epoch is the single global counter, not a per-user value.
        val userId = getCurrentUserId() ?: return null
        return AccountEpochSnapshot(userId, accountEpoch.get())
    }

    // 以账号最后一次激活的代次作为删除票据
    @Synchronized
    internal fun getRemovalTicket(userId: Int): AccountEpochSnapshot? {
        // The ticket is the epoch of this account's last activation, not the current global epoch.
        if (userId <= 0) return null
        val epoch = lastActivationEpochByUser[userId] ?: return null
        return AccountEpochSnapshot(userId, epoch)
    }

    // 票据仍有效且账号已不在列表中时，清理其本地数据并执行action
    @Synchronized
    internal fun runIfRemovalTicketCurrent(ticket: AccountEpochSnapshot, action: () -> Unit): Boolean {
        // Runs only when the account was not re-activated since the ticket and is no longer
        // listed. The action runs while this instance's lock is held, so it can call back into the
        // other @Synchronized methods.
        if (ticket.userId <= 0) return false
        val currentTicket = lastActivationEpochByUser[ticket.userId] ?: return false
        if (currentTicket != ticket.epoch) return false
        if (getAllAccounts().any { it.userId == ticket.userId }) return false
        context.deleteSharedPreferences("ppim_sync_${ticket.userId}")
        context.deleteSharedPreferences("ppim_notif_${ticket.userId}")
        action()
        return true
    }

    // 校验userId与代次是否仍属于当前账号
    @Synchronized
    internal fun isCurrentAccountEpoch(userId: Int, epoch: Long): Boolean {
        // Both the current user and the global epoch must match; any login, switch,
        // logout-to-empty or clear breaks the match.
        if (userId <= 0) return false
        val currentUserId = getCurrentUserId() ?: return false
        return currentUserId == userId && accountEpoch.get() == epoch
    }

    @Synchronized
    internal fun runIfCurrentAccountEpoch(userId: Int, epoch: Long, action: () -> Unit): Boolean {
        // The action runs under the same lock as the check, so no switch can happen between them.
        if (!isCurrentAccountEpoch(userId, epoch)) return false
        action()
        return true
    }

    // 当前账号属性的快捷访问
    fun getToken(): String? = getCurrentAccount()?.token
    /**
     * Each getter below re-reads and re-parses the account JSON on every call.
     */
    fun getUserId(): Int? = getCurrentAccount()?.userId
    fun getUsername(): String? = getCurrentAccount()?.username
    fun getNickname(): String? = getCurrentAccount()?.nickname
    fun getAvatarStorageKey(): String? = getCurrentAccount()?.avatarStorageKey
    fun getPhone(): String? = getCurrentAccount()?.phone
    /**
     * Returns 0 when there is no current account.
     */
    fun getSex(): Int = getCurrentAccount()?.sex ?: 0
    fun getBirthday(): String? = getCurrentAccount()?.birthday
    fun getDescription(): String? = getCurrentAccount()?.description

    // 属性形式的快捷访问，与上面同名的 get 方法取值相同（JvmName 避开同名方法签名）
    val userId: Int? @JvmName("userIdValue") get() = getUserId()
    val token: String? @JvmName("tokenValue") get() = getToken()
    /**
     * Each property recomputes on every access; nothing is cached.
     */
    val currentUserId: Int? @JvmName("currentUserIdValue") get() = getCurrentUserId()
    val currentAccount: AccountInfo? @JvmName("currentAccountValue") get() = getCurrentAccount()
    val allAccounts: List<AccountInfo> @JvmName("allAccountsValue") get() = getAllAccounts()
    internal val authSessionSnapshot: AuthSessionSnapshot? @JvmName("authSessionSnapshotValue") get() = getAuthSessionSnapshot()

    // 获取当前用户ID
    fun getCurrentUserId(): Int? {
        // 0 stands for "no current user", so an account with id 0 can never be current.
        val userId = authPrefs.getInt("current_user_id", 0)
        return if (userId != 0) userId else null
    }

    // ==================== 资料更新方法 ====================

    // 更新当前账号的资料，传null的字段保持不变
    @Synchronized
    fun updateProfile(
        nickname: String? = null,
        phone: String? = null,
        sex: Int? = null,
        birthday: String? = null,
        description: String? = null,
        dynamicPostEnabled: Boolean? = null
    ) {
        // Null means "keep", so this method cannot reset a field to null. With no current account,
        // it returns without any change.
        val currentAccount = getCurrentAccount() ?: return
        val updatedAccount = currentAccount.copy(
            nickname = nickname ?: currentAccount.nickname,
            phone = phone ?: currentAccount.phone,
            sex = sex ?: currentAccount.sex,
            birthday = birthday ?: currentAccount.birthday,
            description = description ?: currentAccount.description,
            dynamicPostEnabled = dynamicPostEnabled ?: currentAccount.dynamicPostEnabled
        )
        val accounts = getAllAccounts().toMutableList()
        val index = accounts.indexOfFirst { it.userId == currentAccount.userId }
        // If the current id has no entry in the list, nothing is saved and the flow is not
        // updated.
        if (index >= 0) {
            accounts[index] = updatedAccount
            saveAllAccounts(accounts)
            _currentAccountFlow.value = updatedAccount
        }
    }

    // 仅当当前账号仍是expectedUserId时更新头像存储键
    @Synchronized
    fun updateAvatarStorageKey(expectedUserId: Int, avatarStorageKey: String?): Boolean {
        // Unlike updateProfile, a null key is stored as null here.
        val currentAccount = getCurrentAccount() ?: return false
        if (currentAccount.userId != expectedUserId) return false
        val updatedAccount = currentAccount.copy(
            avatarStorageKey = avatarStorageKey
        )
        val accounts = getAllAccounts().toMutableList()
        val index = accounts.indexOfFirst { it.userId == expectedUserId }
        // Returns false if the account vanished from the list between the two reads.
        if (index < 0) return false
        accounts[index] = updatedAccount
        saveAllAccounts(accounts)
        _currentAccountFlow.value = updatedAccount
        return true
    }

    // ==================== 登出事件广播 ====================

    private val _logoutEvent = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 1)
    /**
     * Replay 1 lets a collector that subscribes later still receive the last reason, until
     * resetLogoutEvent clears it.
     */
    val logoutEvent: SharedFlow<String> = _logoutEvent.asSharedFlow()

    /**
     * Holds the elapsedRealtime of the last accepted logout; 0 means none yet.
     */
    private val _lastLogoutAtMs = AtomicLong(0L)

    @Volatile
    private var pendingAutoSwitchToOther = false

    @Volatile
    private var pendingLogoutOwner: AccountEpochSnapshot? = null

    @Volatile
    private var pendingPostLogoutToast: String? = null

    // 发出登出事件，3 秒内的重复调用只保留第一个
    @Synchronized
    fun emitLogoutEvent(
        reason: String = "登录已过期，请重新登录",
        expectedUserId: Int,
        expectedEpoch: Long? = null,
        keepLocalData: Boolean = true,
        autoSwitchToOther: Boolean? = null
    ): Boolean {
        // With no current user, this is 0, which never matches a valid expectedUserId. The epoch
        // is compared only when expectedEpoch is given.
        val currentUserId = getCurrentUserId() ?: 0
        // 不属于当前账号或代次的登出请求直接忽略
        if (expectedUserId != currentUserId || expectedUserId == 0 || expectedEpoch != null && accountEpoch.get() != expectedEpoch) {
            L.w(
                "ACCOUNT: ⚠️ Logout 归属不符忽略 | expected=$expectedUserId/$expectedEpoch " +
                    "current=$currentUserId/${accountEpoch.get()} reason=$reason"
            )
            return false
        }

        val now = SystemClock.elapsedRealtime()
        val previous = _lastLogoutAtMs.get()
        // The window is global rather than per account. For example, with the previous logout at
        // 10000 ms, a call at 12500 is skipped and a call at 13000 proceeds.
        if (previous != 0L && now - previous < 3000L) {
            L.d(
                "ACCOUNT: Logout 去重窗口内跳过 (${now - previous}ms): $reason"
            )
            return false
        }
        // The timestamp is set only if it is unchanged since it was read above.
        if (!_lastLogoutAtMs.compareAndSet(previous, now)) {
            L.d("ACCOUNT: Logout 并发竞争跳过: $reason")
            return false
        }

        // 只有预先登记的同一账号代次才能继承自动切号意图与提示文案
        val owner = expectedEpoch?.let { AccountEpochSnapshot(expectedUserId, it) }
        // Prepared state applies only when an epoch is given and the snapshot equals the
        // registered owner.
        val hasLogoutPreparation = owner != null && pendingLogoutOwner == owner
        // An explicit argument wins. Otherwise the prepared intent applies, else false, and the
        // prepared intent is then consumed.
        val resolvedAutoSwitchToOther = autoSwitchToOther
            ?: if (hasLogoutPreparation) pendingAutoSwitchToOther else false
        if (hasLogoutPreparation) pendingAutoSwitchToOther = false
        val allAccounts = getAllAccounts()
        val hasOtherAccount = allAccounts.any { it.userId != currentUserId }
        // With no other account, this falls back to a plain logout even when auto-switch was
        // requested.
        val shouldAutoSwitch = resolvedAutoSwitchToOther && hasOtherAccount
        L.d(
            "ACCOUNT: Emitting logout | reason=$reason | expectedUserId=$expectedUserId | autoSwitch=$shouldAutoSwitch | hasOther=$hasOtherAccount"
        )
        CrashManager.addBreadcrumb(
            Breadcrumb.Category.STATE_CHANGE,
            "用户登出",
            mapOf(
                "reason" to reason,
                "expected_user_id" to expectedUserId.toString(),
                "auto_switch" to shouldAutoSwitch.toString()
            )
        )
        CrashManager.setUserId("")

        sessionCipher.clear()

        // On the switch path, no logout event fires and the pending owner and toast stay set.
        // Since the owner is then gone from the list, consumePendingPostLogoutToast can hand out
        // the toast.
        if (shouldAutoSwitch) {
            L.d("ACCOUNT: Auto-switching to other account, NOT emitting logoutEvent")
            removeAccount(expectedUserId, keepLocalData = keepLocalData, autoSwitchToOther = true)
        } else {
            // A prepared toast replaces the caller's reason.
            val effectiveReason = if (hasLogoutPreparation) {
                pendingPostLogoutToast ?: reason
            } else {
                reason
            }
            // owner is non-null here, because hasLogoutPreparation requires it.
            if (hasLogoutPreparation) clearPendingLogoutState(owner!!)
            val emitted = _logoutEvent.tryEmit(effectiveReason)
            L.d("ACCOUNT: Logout event emitted: $emitted, finalReason=$effectiveReason")
            // autoSwitchToOther is false, so removal clears the current id and advances the epoch.
            removeAccount(expectedUserId, keepLocalData = keepLocalData, autoSwitchToOther = false)
        }
        return true
    }

    // 登记一次登出的归属账号、提示文案与自动切号意图
    @Synchronized
    internal fun preparePendingLogoutState(
        owner: AccountEpochSnapshot,
        toast: String,
        autoSwitchToOther: Boolean
    ) {
        // A later preparation overwrites an earlier one, whatever its owner.
        pendingLogoutOwner = owner
        pendingPostLogoutToast = toast
        pendingAutoSwitchToOther = autoSwitchToOther
    }

    @Synchronized
    internal fun clearPendingLogoutState(owner: AccountEpochSnapshot) {
        // Clears only for the matching owner, so a preparation registered for another owner
        // survives.
        if (pendingLogoutOwner != owner) return
        pendingLogoutOwner = null
        pendingPostLogoutToast = null
        pendingAutoSwitchToOther = false
    }

    // 归属账号已被移除时取走登出提示，否则返回null
    @Synchronized
    fun consumePendingPostLogoutToast(): String? {
        val owner = pendingLogoutOwner ?: return null
        // While the owner's account is still listed, this returns null and keeps the state for a
        // later call.
        if (getAllAccounts().any { it.userId == owner.userId }) return null
        val toast = pendingPostLogoutToast
        pendingLogoutOwner = null
        pendingPostLogoutToast = null
        pendingAutoSwitchToOther = false
        return toast
    }

    // 仅当userId、token与代次都与当前会话一致时才登出
    @Synchronized
    fun emitLogoutEventIfSessionMatches(
        reason: String = "登录已过期，请重新登录",
        expectedUserId: Int,
        expectedToken: String,
        expectedEpoch: Long,
        keepLocalData: Boolean = true
    ) {
        // The token check rejects a response from an earlier login of the same user whose token
        // has since changed. autoSwitchToOther is not passed, so any prepared intent applies.
        val current = getCurrentAccount()
        if (
            expectedUserId <= 0 ||
            expectedToken.isBlank() ||
            current?.userId != expectedUserId ||
            current.token != expectedToken ||
            accountEpoch.get() != expectedEpoch
        ) {
            L.d(
                "ACCOUNT: Ignore stale session-invalid response | expectedUserId=$expectedUserId"
            )
            return
        }
        emitLogoutEvent(reason, expectedUserId, expectedEpoch, keepLocalData)
    }

    @Synchronized
    fun resetLogoutEvent() {
        // Clearing the replay cache stops new collectors from seeing an old reason. Zeroing the
        // timestamp reopens the 3-second window at once.
        _logoutEvent.resetReplayCache()
        _lastLogoutAtMs.set(0L)
        pendingLogoutOwner = null
        pendingPostLogoutToast = null
        pendingAutoSwitchToOther = false
    }

    private val _dataClearedEvent =
        MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val dataClearedEvent: SharedFlow<String> = _dataClearedEvent.asSharedFlow()

    // 只为当前账号广播数据清理事件
    fun emitDataClearedEvent(userId: Int) {
        val current = getCurrentUserId()
        if (current == null || userId != current) return
        L.d("ACCOUNT: Emitting data cleared event for current account $userId")
        _dataClearedEvent.tryEmit(userId.toString())
    }

    // ==================== 账号切换相关 ====================

    private val _accountSwitchedEvent =
        MutableSharedFlow<AccountSwitchEvent>(replay = 1, extraBufferCapacity = 1)
    /**
     * Replay 1 means a screen that subscribes after a login or switch still gets the latest event.
     */
    val accountSwitchedEvent: SharedFlow<AccountSwitchEvent> = _accountSwitchedEvent.asSharedFlow()

    /**
     * Null whenever no account is current, as after logout-to-empty or clearAll.
     */
    private val _activeAccountEpoch =
        MutableStateFlow<AccountEpochSnapshot?>(null)
    internal val activeAccountEpoch: StateFlow<AccountEpochSnapshot?> =
        _activeAccountEpoch.asStateFlow()

    /**
     * The whole list is serialized and rewritten on every change, using an asynchronous apply.
     */
    private fun saveAllAccounts(accounts: List<AccountInfo>) {
        val json = gson.toJson(accounts)
        authPrefs.edit().putString("accounts", json).apply()
    }

    /**
     * This block uses authPrefs and the flows, so it must stay below their declarations, since
     * Kotlin runs initializers and init blocks in textual order. Saved accounts are registered at
     * epoch 0 so they have removal tickets before any activation.
     */
    init {
        // 已保存的账号以初始代次登记
        getAllAccounts().forEach { account ->
            lastActivationEpochByUser[account.userId] = accountEpoch.get()
        }
        _currentAccountFlow.value = getCurrentAccount()
        _activeAccountEpoch.value = getAccountEpochSnapshot()
    }
}

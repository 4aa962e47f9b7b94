package com.example.ppim.data.repository

import android.content.Context
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.dao.MessageDao
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.L
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Storage management repository
 * 
 * Provides:
 * - List all accounts with their storage usage
 * - Clear data for specific account
 * - Clear all accounts' data
 * - Storage statistics
 */
@Singleton
class StorageRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val databaseProvider: DatabaseProvider,
    private val accountManager: AccountManager
) {
    
    /**
     * Resolved on every access rather than cached, so each call goes back to databaseProvider for
     * the DAO.
     */
    private val messageDao: MessageDao get() = databaseProvider.messageDao()
    
    // ==================== Storage Info Queries ====================
    
    /**
     * Get storage usage overview.
     */
    fun getStorageOverview(): StorageOverview {
        val accounts = accountManager.getAllAccounts()
        // Sum over all accounts; with no accounts this stays 0.
        var totalDbSize = 0L
        
        accounts.forEach { account ->
            totalDbSize += getDatabaseSizeForUser(account.userId)
        }
        
        return StorageOverview(
            totalDatabaseSizeBytes = totalDbSize,
            fileCacheSizeBytes = FileCacheManager.totalSize(),
            accountCount = accounts.size
        )
    }
    
    /**
     * Get database file size for a specific user, including its -wal and -shm files
     */
    private fun getDatabaseSizeForUser(userId: Int): Long {
        val dbName = "ppim_user_$userId.db"
        val dbFile = context.getDatabasePath(dbName)
        // SQLite keeps a write-ahead log and a shared-memory file beside the main file. Committed
        // pages can still sit in the -wal file, so the main file alone undercounts. For example,
        // 4096 + 8192 + 32768 bytes gives 45056.
        val walFile = File(dbFile.path + "-wal")
        val shmFile = File(dbFile.path + "-shm")
        // Missing files count as 0, so an account whose database file is absent, or named
        // differently, reports 0 instead of failing.
        val dbSize = if (dbFile.exists()) dbFile.length() else 0L
        val walSize = if (walFile.exists()) walFile.length() else 0L
        val shmSize = if (shmFile.exists()) shmFile.length() else 0L

        return dbSize + walSize + shmSize
    }
    
    /**
     * Get storage info for all accounts.
     */
    suspend fun getAllAccountStorageInfo(): List<AccountStorageInfo> {
        val accounts = accountManager.getAllAccounts()
        val currentUserId = accountManager.getCurrentUserId()

        return accounts.map { account ->
            val dbSize = getDatabaseSizeForUser(account.userId)
            // Message count is only queried for the current account; others report 0
            val msgCount = if (currentUserId != null && account.userId == currentUserId) {
                // A failed count is reported as 0, so one failing query does not fail the whole
                // list.
                try {
                    messageDao.getMessageCountForOwner(account.userId)
                } catch (e: Exception) { 0 }
            } else 0

            AccountStorageInfo(
                userId = account.userId.toString(),
                username = account.username,
                nickname = account.nickname,
                avatarKey = account.avatarStorageKey,
                storageSizeBytes = dbSize,
                messageCount = msgCount,
                isCurrentAccount = currentUserId != null && account.userId == currentUserId
            )
        }
    }
    
    // ==================== Data Clear Operations ====================
    
    /**
     * Clear all user data for a specific account.
     * 
     * @param userId The user ID to clear data for
     * @param markNeedsColdStart Whether to persist a cold-start marker for the account first
     */
    suspend fun clearAccountData(userId: Int, markNeedsColdStart: Boolean = true) {
        L.d("STORAGE: Clearing data for account: $userId")

        // The marker is persisted before anything is deleted. If that fails, error() throws
        // IllegalStateException and no data is cleared. When markNeedsColdStart is false, the
        // marker call is skipped entirely.
        if (markNeedsColdStart && !accountManager.markNeedsColdStart(userId)) {
            error("Failed to persist cold-start marker for account $userId")
        }
        
        // Clear the account's database; any exception is propagated to the caller
        databaseProvider.clearUserData(userId)
        
        // Emit data cleared event
        accountManager.emitDataClearedEvent(userId)
        
        L.d("STORAGE: Data cleared for account: $userId, needsColdStart=$markNeedsColdStart")
    }
    
    /**
     * Clear all accounts' data and cached files, keeping the accounts themselves.
     */
    suspend fun clearAllAccountsData() {
        val accounts = accountManager.getAllAccounts()
        // Read before the loop, so the event below targets the account that was current when
        // clearing began.
        val currentUserId = accountManager.getCurrentUserId()
        L.d("STORAGE: Clearing data for all ${accounts.size} accounts")
        
        accounts.forEach { account ->
            L.d("STORAGE: Clearing data for account: ${account.userId}")

            // A failure here aborts the loop. Accounts already cleared stay cleared, later ones
            // are untouched, and neither the file cache nor the event is cleared or emitted.
            if (!accountManager.markNeedsColdStart(account.userId)) {
                error("Failed to persist cold-start marker for account ${account.userId}")
            }

            // Clear the account's database
            databaseProvider.clearUserData(account.userId)
            
            L.d("STORAGE: Data cleared for account: ${account.userId}")
        }

        // Clear cached files
        FileCacheManager.clearAll()
        
        // Emit data cleared event for the current account only
        if (currentUserId != null) {
            accountManager.emitDataClearedEvent(currentUserId)
        }
        
        L.d("STORAGE: All accounts data cleared")
    }
    
    /**
     * Get the current account's storage info
     * Returns null if no account is logged in
     */
    suspend fun getCurrentAccountStorageInfo(): AccountStorageInfo? {
        val currentAccount = accountManager.getCurrentAccount() ?: return null
        val userId = currentAccount.userId

        val dbSize = getDatabaseSizeForUser(userId)
        // Query failures are reported as a count of 0 rather than propagated.
        val msgCount = try {
            messageDao.getMessageCountForOwner(userId)
        } catch (e: Exception) { 0 }

        return AccountStorageInfo(
            userId = userId.toString(),
            username = currentAccount.username,
            nickname = currentAccount.nickname,
            avatarKey = currentAccount.avatarStorageKey,
            storageSizeBytes = dbSize,
            messageCount = msgCount,
            isCurrentAccount = true
        )
    }
}

/*
 * Keeps a separate Room database file for each user and hands out DAOs from the file that matches
 * the account manager's current user. Every DAO getter goes through requireDatabase, which
 * compares the account manager's user id with currentUserId and switches files when they differ;
 * account-switch events collected in init do the same. On a switch the old database is parked as
 * the retiring one and closed a second later, so work still holding its DAOs has a short time to
 * finish. After construction, the current and retiring fields change only while this instance's
 * lock is held.
 */
package com.example.ppim.data.local

import android.content.Context

import androidx.room.Room

import com.example.ppim.data.local.dao.ConversationDao
import com.example.ppim.data.local.dao.DeletedMessageDao
import com.example.ppim.data.local.dao.FriendDao
import com.example.ppim.data.local.dao.FriendRequestDao
import com.example.ppim.data.local.dao.GroupDao
import com.example.ppim.data.local.dao.GroupInviteDao
import com.example.ppim.data.local.dao.MessageDao
import com.example.ppim.data.local.dao.PinnedMessageDao
import com.example.ppim.data.local.dao.UserSettingDao
import com.example.ppim.util.L

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Database provider for multi-user support.
 * Each user has their own isolated database file: ppim_user_{userId}.db
 */
@Singleton
class DatabaseProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val accountManager: AccountManager
) {
    /**
     * SupervisorJob keeps a failing job, such as a retire job, from cancelling the account-switch
     * collector launched in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Volatile lets getters on other threads see the latest switch without taking the lock.
     */
    @Volatile
    private var currentDatabase: AppDatabase? = null

    @Volatile
    private var currentUserId: Int? = null

    /**
     * Holds the previous user's database between a switch and its delayed close; there is only one
     * such slot.
     */
    @Volatile
    private var retiringDatabase: AppDatabase? = null

    @Volatile
    private var retiringUserId: Int? = null

    /**
     * Not volatile because every read and write happens inside a synchronized method or block.
     */
    private var retireJob: Job? = null

    init {
        // Opens the signed-in user's file eagerly; with no user, the fields stay null until a
        // getter finds one.
        val userId = accountManager.getCurrentUserId()
        if (userId != null) {
            currentUserId = userId
            currentDatabase = createDatabase(userId)
            L.d("DATABASE: Initialized with user $userId")
        }

        scope.launch {
            accountManager.accountSwitchedEvent.collect { event ->
                if (event.userId != currentUserId) {
                    switchDatabase(event.userId)
                }
            }
        }
    }

    /**
     * Switch to a different user's database.
     * DELAYED CLOSE: Old database is closed 1 second after switch.
     */
    @Synchronized
    private fun switchDatabase(userId: Int) {
        // Rechecked under the lock so that two threads racing to the same user open only one
        // instance.
        if (userId == currentUserId) return
        L.d("DATABASE: Switching to user $userId (from ${currentUserId})")

        val oldDatabase = currentDatabase
        val oldUserId = currentUserId

        // Schedule delayed close for old database (1 second delay)
        if (oldDatabase != null && oldUserId != null) {
            // With a single retiring slot, a second switch within the second closes the earlier
            // one at once: switching from 1 to 2 to 3 quickly closes user 1's file now and retires
            // user 2's.
            retireJob?.cancel()
            retiringDatabase?.close()

            retiringDatabase = oldDatabase
            retiringUserId = oldUserId

            val capturedOldDb = oldDatabase
            retireJob = scope.launch(Dispatchers.IO) {
                delay(1000)
                // The identity check stops a job that was cancelled too late from closing a newer
                // retiring database that took its place.
                synchronized(this@DatabaseProvider) {
                    if (retiringDatabase === capturedOldDb) {
                        retiringDatabase?.close()
                        retiringDatabase = null
                        retiringUserId = null
                    }
                }
            }
        }

        // Switch to new database immediately
        currentDatabase = createDatabase(userId)
        currentUserId = userId
        L.d("DATABASE: Switched to user $userId database")
    }

    /**
     * Create or open database for a user.
     */
    private fun createDatabase(userId: Int): AppDatabase {
        // deleteUserDatabase builds the same name, so the two must stay in step.
        val dbName = "ppim_user_$userId.db"
        L.d("DATABASE: Creating database $dbName")
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            dbName
        )
            .addMigrations(
                AppDatabase.MIGRATION_15_16
            )
            .build()
    }

    /**
     * Get current database, throwing if no user is logged in.
     */
    private fun requireDatabase(): AppDatabase {
        // If the account manager reports no user, the database that is already current is returned
        // unchanged; the exception is thrown only when none is open.
        val userId = accountManager.getCurrentUserId()
        if (userId != null && userId != currentUserId) {
            switchDatabase(userId)
        }
        return currentDatabase
            ?: throw IllegalStateException("No user logged in. Cannot access database.")
    }

    /**
     * Get database or null if no user is logged in.
     */
    fun getDatabaseOrNull(): AppDatabase? {
        // Unlike requireDatabase, this returns null when there is no user, even if a database is
        // still open.
        val userId = accountManager.getCurrentUserId() ?: return null
        if (userId != currentUserId) {
            switchDatabase(userId)
        }
        return currentDatabase
    }

    @Synchronized
    internal fun databaseSnapshotForActiveOwner(owner: AccountEpochSnapshot): AppDatabase? {
        // The whole method holds the lock, so the switch and the read of currentDatabase cannot
        // interleave with another switch; if the block does not run, null is returned.
        var snapshot: AppDatabase? = null
        accountManager.runIfCurrentAccountEpoch(owner.userId, owner.epoch) {
            if (owner.userId != currentUserId) {
                switchDatabase(owner.userId)
            }
            snapshot = currentDatabase
        }
        return snapshot
    }

    // =============================================
    // DAO GETTERS
    // =============================================

    fun messageDao(): MessageDao = requireDatabase().messageDao()
    /**
     * Each getter resolves the database when it is called, so a DAO kept across a switch still
     * targets the previous user's file until that file is closed.
     */
    fun conversationDao(): ConversationDao = requireDatabase().conversationDao()
    fun friendDao(): FriendDao = requireDatabase().friendDao()
    fun groupDao(): GroupDao = requireDatabase().groupDao()
    fun userSettingDao(): UserSettingDao = requireDatabase().userSettingDao()
    fun deletedMessageDao(): DeletedMessageDao = requireDatabase().deletedMessageDao()
    fun pinnedMessageDao(): PinnedMessageDao = requireDatabase().pinnedMessageDao()
    fun friendRequestDao(): FriendRequestDao = requireDatabase().friendRequestDao()
    fun groupInviteDao(): GroupInviteDao = requireDatabase().groupInviteDao()

    // =============================================
    // DATABASE LIFECYCLE
    // =============================================

    suspend fun clearUserData(userId: Int) = withContext(Dispatchers.IO) {
        // The lock is held through the clear and the VACUUM, so no switch or delete can run in the
        // middle.
        synchronized(this@DatabaseProvider) {
            val isCurrentUser = userId == currentUserId
            // A user who is not current, even the retiring one, gets a new temporary instance that
            // is closed in finally.
            val db = (if (isCurrentUser) currentDatabase else null) ?: createDatabase(userId)
            try {
                L.d("DATABASE: Clearing all tables for user $userId")
                db.clearAllTables()

                // Reclaim disk space — clearAllTables only empties rows, not the file
                db.openHelper.writableDatabase.execSQL("VACUUM")
                L.d("DATABASE: All tables cleared and vacuumed for user $userId")
            } finally {
                // The current user's instance stays open because the getters keep using it.
                if (!isCurrentUser) {
                    db.close()
                }
            }
        }
    }

    /**
     * Delete a user's entire database file.
     */
    @Synchronized
    internal fun deleteUserDatabaseIfRemovalTicketCurrent(ticket: AccountEpochSnapshot): Boolean {
        // Deletion happens only inside the block passed to runIfRemovalTicketCurrent, and the
        // Boolean it returns is passed back to the caller.
        return accountManager.runIfRemovalTicketCurrent(ticket) {
            deleteUserDatabase(ticket.userId)
        }
    }

    @Synchronized
    private fun deleteUserDatabase(userId: Int) {
        L.d("DATABASE: Deleting database for user $userId")

        // Clearing the fields makes the next getter reopen through switchDatabase, which creates a
        // new empty file if the same user is still current.
        if (userId == currentUserId) {
            currentDatabase?.close()
            currentDatabase = null
            currentUserId = null
        }
        // Cancels the pending close so that it cannot act on a database that has already been
        // closed here.
        if (userId == retiringUserId) {
            retireJob?.cancel()
            retiringDatabase?.close()
            retiringDatabase = null
            retiringUserId = null
        }

        val dbName = "ppim_user_$userId.db"
        context.deleteDatabase(dbName)
        L.d("DATABASE: Deleted database $dbName")
    }

    /**
     * Close all databases immediately.
     */
    @Synchronized
    fun closeAll() {
        L.d("DATABASE: Closing all databases")
        // With currentUserId null, the next getter that finds a user opens that user's file again.
        retireJob?.cancel()
        retiringDatabase?.close()
        retiringDatabase = null
        retiringUserId = null
        currentDatabase?.close()
        currentDatabase = null
        currentUserId = null
    }
}

package com.example.ppim.data.local

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.ppim.data.local.dao.ConversationDao
import com.example.ppim.data.local.dao.DeletedMessageDao
import com.example.ppim.data.local.dao.FriendDao
import com.example.ppim.data.local.dao.FriendRequestDao
import com.example.ppim.data.local.dao.GroupDao
import com.example.ppim.data.local.dao.GroupInviteDao
import com.example.ppim.data.local.dao.MessageDao
import com.example.ppim.data.local.dao.PinnedMessageDao
import com.example.ppim.data.local.dao.UserSettingDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao
    abstract fun friendDao(): FriendDao
    abstract fun friendRequestDao(): FriendRequestDao
    abstract fun userSettingDao(): UserSettingDao
    abstract fun pinnedMessageDao(): PinnedMessageDao
    abstract fun groupDao(): GroupDao
    abstract fun groupInviteDao(): GroupInviteDao
    abstract fun deletedMessageDao(): DeletedMessageDao

    companion object {
        /**
         * Only adds nullable columns with no default, so existing invite rows get null in both and
         * no data is copied.
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adds the applicant's display data to group invites
                db.execSQL("ALTER TABLE group_invites ADD COLUMN applicantNickname TEXT")
                db.execSQL("ALTER TABLE group_invites ADD COLUMN applicantAvatarKey TEXT")
            }
        }
    }
}

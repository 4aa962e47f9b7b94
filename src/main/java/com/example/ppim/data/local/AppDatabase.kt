/*
 * Declares the Room database over ten entity tables and exposes nine DAO accessors, which Room
 * implements at build time. GroupMemberEntity has no accessor of its own here. The companion holds
 * the migration from schema 15 to 16. It has to be passed to the database builder so that existing
 * version-15 databases are upgraded in place.
 */
package com.example.ppim.data.local

import androidx.room.Database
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
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.DeletedMessageEntity
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.local.entity.FriendRequestEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.local.entity.GroupMemberEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.example.ppim.data.local.entity.UserSettingEntity

/**
 * The version must equal the end version of the newest migration, so a later schema change needs a
 * new Migration starting at 16. Because exportSchema is false, no schema file is written.
 */
@Database(
    entities = [
        MessageEntity::class, ConversationEntity::class, FriendEntity::class, FriendRequestEntity::class,
        UserSettingEntity::class, PinnedMessageEntity::class, GroupEntity::class, GroupMemberEntity::class,
        GroupInviteEntity::class, DeletedMessageEntity::class
    ],
    version = 16,
    exportSchema = false
)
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
         * Only nullable TEXT columns are added, so existing invite rows keep their data and read
         * null for both. GroupInviteEntity must declare matching nullable fields, or Room's schema
         * check fails after the upgrade.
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

/*
 * Exercises the Room DAOs on a real SQLite file for each user id. Each test seeds owner 7's rows
 * alongside a row for owner 8 with a matching key, showing that every query here is filtered by
 * ownerId. The last test rewrites a file back to version 15 and reopens it, so MIGRATION_15_16
 * runs.
 */
package com.example.ppim.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.local.entity.GroupMemberEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.repository.MessageStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Opens each user's database the way DatabaseProvider.createDatabase does (same file name and
 * migration); DatabaseProvider itself waits on AccountManager (app/excluded.txt).
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every database open returned, closed after each test so that no file stays held open.
     */
    private val opened = mutableListOf<AppDatabase>()

    /**
     * The file name depends only on userId, so a second open(7) reopens the same file; the
     * migration test relies on this.
     */
    private fun open(userId: Int): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "ppim_user_$userId.db")
            .addMigrations(AppDatabase.MIGRATION_15_16)
            .build()
            .also { opened += it }

    @After
    fun close() = opened.forEach { it.close() }

    /**
     * The timestamp equals seq and the content is "m" plus the id, so a row's content shows which
     * row was read.
     */
    private fun msg(id: String, conv: Int, seq: Long, owner: Int = 7, status: Int = MessageStatus.SENT, clientId: String? = null) =
        MessageEntity(
            id = id, ownerId = owner, convId = conv, seq = seq, senderId = 9, senderNickname = "Al", receiverId = owner,
            content = "m$id", type = 0, timestamp = seq, isFromMe = false, status = status, clientMsgId = clientId
        )

    /**
     * isPinned is derived from pinnedAt, so a pinned row always has a pin time.
     */
    private fun conv(id: Int, owner: Int = 7, time: Long = 0, pinnedAt: Long? = null, muted: Boolean = false) =
        ConversationEntity(
            id = id, ownerId = owner, type = 0, name = "c$id", peerId = 100 + id, lastMsgPreview = null, lastMsgTime = time,
            lastMsgId = null, unreadCount = 0, isPinned = pinnedAt != null, pinnedAt = pinnedAt, isMuted = muted
        )

    @Test
    fun messagesAreWrittenAndReadBackPerConversationAndOwner() = runBlocking {
        val dao = open(7).messageDao()
        // Id "a" exists under both owners 7 and 8 as separate rows. Inserted as b then a, they
        // read back in seq order.
        dao.insertMessages(listOf(msg("b", 1, 2), msg("a", 1, 1), msg("c", 2, 3), msg("a", 1, 1, owner = 8)))
        dao.insertMessage(msg("local_1", 1, 5, status = MessageStatus.SENDING, clientId = "local_1"))

        // The server's ack swaps the client id for the server id; the row keeps its list key (originId).
        dao.updateMessageIdAndStatus("local_1", "s5", 5, 50, 7)
        val conv1 = dao.getMessages(1, 7).first()
        // The order a(seq 1), b(seq 2), s5(seq 5) follows seq; s5 is local_1 renamed by the ack.
        assertEquals(listOf("a", "b", "s5"), conv1.map { it.id })
        // After the ack, clientMsgId is empty and originId still holds local_1.
        assertEquals(listOf(MessageStatus.SENT, "local_1", ""), conv1.last().let { listOf(it.status, it.originId, it.clientMsgId) })
        assertEquals(listOf("c"), dao.getMessages(2, 7).first().map { it.id })
        assertEquals("ma", dao.getMessageById("a", 8)?.content)
    }

    @Test
    fun sendingRulesDeduplicateAndLeaveSettledRowsAlone() = runBlocking {
        val dao = open(7).messageDao()
        dao.insertMessages(listOf(msg("x", 1, 1), msg("local_2", 1, 2, status = MessageStatus.SENDING, clientId = "local_2")))
        // Inserting an existing id replaces the row: the count stays 2 and the content becomes
        // "again".
        dao.insertMessage(msg("x", 1, 1).copy(content = "again"))
        assertEquals(2, dao.getMessageCount(1, 7))
        assertEquals("again", dao.getMessageById("x", 7)?.content)
        // Only ids present for owner 7 come back; "y" was never inserted.
        assertEquals(setOf("x", "local_2"), dao.findExistingIds(listOf("x", "local_2", "y"), 7).toSet())
        assertEquals(emptyList<String>(), dao.findExistingIds(listOf("x"), 8))

        // x is SENT, so the conditional update leaves it alone; only local_2 was SENDING, hence
        // the count of 1.
        dao.updateStatusIfSending("x", MessageStatus.FAILED, 7)
        assertEquals(1, dao.markAllSendingAsFailed(7))
        assertEquals(listOf(MessageStatus.SENT, MessageStatus.FAILED), listOf("x", "local_2").map { dao.getMessageById(it, 7)?.status })

        // Healing a RECALLED row changes nothing (0 rows). Once it is reset to SENDING, the same
        // heal updates 1 row and local_2 becomes s2.
        dao.updateMessageStatus("local_2", MessageStatus.RECALLED, 7)
        assertEquals(0, dao.healLocalMessageFromServer("local_2", "s2", 2, 20, 7))
        dao.resetStatusToSending("local_2", 7)
        assertEquals(1, dao.healLocalMessageFromServer("local_2", "s2", 2, 20, 7))
        // Both rows have the sender nickname "Al", so both match; s2 is the healed local_2.
        assertEquals(listOf("s2", "x"), dao.searchMessages("Al", 7).map { it.id })
    }

    @Test
    fun unreadIsCountedPerOwnerWithoutMutedConversations() = runBlocking {
        val db = open(7)
        val dao = db.conversationDao()
        // Conversation 1 exists under owners 7 and 8 as two rows.
        dao.insertConversations(listOf(conv(1), conv(2, muted = true), conv(1, owner = 8)))
        repeat(2) { dao.updateLastMessage(1, 7, "hi", 10L + it, "m$it", 9, "Al", 0, 1) }
        dao.updateUnreadMetadata(2, 7, 5, null)
        dao.updateUnreadMetadata(1, 8, 4, true)
        // The total of 2 comes from conversation 1's two updates only: muted conversation 2's
        // count is left out.
        assertEquals(2, dao.getTotalUnreadCount(7).first())

        // Clearing through m1, the last message set above, touches 1 row and brings owner 7's
        // total to 0.
        assertEquals(1, dao.clearUnreadThroughMessageId(1, 7, "m1"))
        assertEquals(0, dao.getTotalUnreadCount(7).first())
        assertEquals(4, dao.getTotalUnreadCount(8).first())
        // An owner with no rows yields 0, not null.
        assertEquals(0, dao.getTotalUnreadCount(9).first())
    }

    @Test
    fun listsAreOrderedAndFilteredByOwner() = runBlocking {
        val db = open(7)
        db.conversationDao().insertConversations(
            listOf(conv(1, time = 30), conv(2, time = 10, pinnedAt = 1), conv(3, time = 20, pinnedAt = 2), conv(4, time = 40), conv(5, owner = 8, time = 99))
        )
        db.friendDao().insertFriends(listOf(104, 101).map { FriendEntity(it, 7, "u$it", "n$it", online = it == 104) })
        db.friendDao().insertFriend(FriendEntity(101, 8, "u101", "n101", online = true))
        val rows = db.conversationDao().getAllConversationsWithOnlineStatusOnce(7)
        // Pinned rows come first, by pinnedAt descending (3 at 2, then 2 at 1), then the rest by
        // time descending (4 at 40, then 1 at 30). Owner 8's conversation 5 is excluded despite
        // its time of 99.
        assertEquals(listOf(3, 2, 4, 1), rows.map { it.conversation.id })
        // Online status comes from the friend whose id is the conversation's peerId (100 + id).
        // Conversation 4's peer 104 is online. Owner 7's friend 101 is offline, though owner 8's
        // 101 is online.
        assertEquals(listOf(false, false, true, false), rows.map { it.isOnline })

        val invites = db.groupInviteDao()
        // The second argument is the owner and the ninth is the status. Every invite shares
        // createdAt 1L, so order depends on status and id.
        fun invite(id: Int, status: Int, owner: Int = 7) = GroupInviteEntity(
            id, owner, 3, "g", 0, 9, owner, null, status, 1L, null, null, null, null, null, null, "user", true, "agree", null, null, true
        )
        invites.upsertAll(listOf(invite(1, 0), invite(2, 1), invite(3, 0), invite(4, 0, owner = 8)))
        // Status 0 invites (3, then 1) come before status 1 invite 2.
        assertEquals(listOf(3, 1, 2), invites.getAllInvites(7).first().map { it.id })
        assertEquals(2, invites.getUnhandledCount(7).first())
        // Only owner 7's invites are replaced; owner 8's invite 4 survives.
        invites.replaceAll(7, listOf(invite(5, 0)))
        assertEquals(listOf(5), invites.getAllOnce(7).map { it.id })
        assertEquals(listOf(4), invites.getAllOnce(8).map { it.id })
    }

    @Test
    fun groupSnapshotKeepsOneRowPerMemberAndDropsMembersOfLostGroups() = runBlocking {
        val dao = open(7).groupDao()
        // Group 3, the one marked isTop, is listed first; then 2 and 1.
        dao.insertGroups(listOf(GroupEntity(1, 7, "a"), GroupEntity(2, 7, "b"), GroupEntity(3, 7, "c", isTop = true), GroupEntity(4, 8, "d")))
        assertEquals(listOf(3, 2, 1), dao.getAllGroups(7).first().map { it.id })
        // The two rows for group 1 and user 5 share a key, so the later one (x2) replaces the
        // first.
        dao.insertMembers(listOf(GroupMemberEntity(1, 5, 7, "x"), GroupMemberEntity(1, 5, 7, "x2", role = 3), GroupMemberEntity(2, 6, 7, "y"), GroupMemberEntity(4, 6, 8, "z")))
        assertEquals(listOf("x2"), dao.getGroupMembers(1, 7).first().map { it.nickname })

        // The snapshot drops groups 2 and 3 and the member of group 2. Group 1's member and owner
        // 8's rows stay.
        dao.replaceGroupSnapshot(7, listOf(GroupEntity(1, 7, "a")))
        assertEquals(listOf(1), dao.getAllGroups(7).first().map { it.id })
        assertEquals(null to "x2", dao.getMember(2, 6, 7) to dao.getMember(1, 5, 7)?.nickname)
        assertEquals(1, dao.getGroupMembers(4, 8).first().size)
    }

    @Test
    fun migrationFrom15To16KeepsInviteRows() = runBlocking {
        // Opening the writable database creates the file at the current version. Closing it frees
        // the file for the raw SQLite edits below.
        open(7).openHelper.writableDatabase
        close()
        // Turn the file back into version 15: group_invites without the two applicant columns.
        SQLiteDatabase.openDatabase(context.getDatabasePath("ppim_user_7.db").path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            val create = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = 'group_invites'", null)
                .use { it.moveToFirst(); it.getString(0) }
            db.execSQL("DROP TABLE group_invites")
            // Rebuilds the table from Room's own CREATE text with the two column definitions cut
            // out. This works only while that text contains exactly this fragment.
            db.execSQL(create.replace(", `applicantNickname` TEXT, `applicantAvatarKey` TEXT", ""))
            // The insert leaves the table's other nullable columns unset.
            db.execSQL(
                "INSERT INTO group_invites (id, ownerId, groupId, joinMethod, fromUserId, toUserId, status, createdAt, canOperate, isIncoming) " +
                    "VALUES (11, 7, 3, 0, 9, 7, 0, 1, 1, 1)"
            )
            // With version 15, the next Room open runs MIGRATION_15_16 on this file.
            db.version = 15
        }

        val invite = open(7).groupInviteDao().getById(11, 7)
        assertEquals(listOf(3, 9, true), listOf(invite?.groupId, invite?.fromUserId, invite?.isIncoming))
        // The migrated row has no applicant nickname.
        assertNull(invite?.applicantNickname)
    }
}

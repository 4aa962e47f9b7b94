/*
 * Runs the messaging screens' view models, in-conversation search, chat details, forwarding,
 * favorites and reports, against the stub server. setUp registers Bob, Carol and then Alice,
 * builds Alice's ChatRepository, starts socket observation, connects and opens the conversation
 * with Bob that most tests use. send posts a text and waits until the local database holds it with
 * status SENT, so later steps work on messages the server has accepted. View models are built per
 * test over the shared repository and database, and tearDown cancels the repository's scope before
 * closing the app and the server.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.stubserver.StubServer
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The messaging screens' view models against the stub server: Alice (the app, through ChatRepository and its
 * socket) has a conversation with Bob, and with Carol where a second target is needed.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingServerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private lateinit var db: DatabaseProvider
    private lateinit var repo: ChatRepository
    private var aliceId = 0
    private var bobId = 0
    private var carolId = 0
    /**
     * Id of Alice's conversation with Bob, opened in setUp.
     */
    private var withBob = 0

    @Before
    fun setUp() = runBlocking {
        bobId = app.register("bob00001", "Bob", "secret123", "13800000002").id!!
        carolId = app.register("carol001", "Carol", "secret123", "13800000004").id!!
        aliceId = app.register("alice001", "Alice", "secret123", "13800000003").id!!
        db = DatabaseProvider(context, app.accounts)
        repo = app.chatRepository(db)
        repo.startWsObservation()
        app.ws.connect()
        // The socket is connected before any test sends.
        awaitOnMainLooper(10_000) { app.ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
        withBob = conversationWith(bobId)
    }

    @After
    fun tearDown() {
        repo.scope.cancel()
        app.close()
        server.shutdown()
    }

    /**
     * startConversation answers a pair whose first value is the conversation id; any other
     * Resource fails the cast.
     */
    private fun conversationWith(peer: Int) = runBlocking { (repo.startConversation(peerId = peer) as Resource.Success).data!!.first }

    /** Sends [text] to [convId] and waits for the server's receipt; returns the stored message. */
    private fun send(convId: Int, text: String): MessageEntity = runBlocking {
        // Conversation type 0 is used for every send here.
        repo.sendMessage(app.accounts.getAccountEpochSnapshot()!!, convId, 0, text)
        var sent: MessageEntity? = null
        awaitOnMainLooper(10_000) {
            // Matches on the text among Alice's latest 50 messages and skips any copy not yet
            // SENT.
            sent = runBlocking { db.messageDao().getRecentMessages(convId, aliceId, 50) }
                .firstOrNull { it.content.contains(text) && it.status == MessageStatus.SENT }
            sent != null
        }
        sent!!
    }

    private fun chatViewModel() = ChatViewModel(
        repo, FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context),
        GroupRepository(app.factory, db, app.accounts), FavoriteRepository(app.factory, app.accounts), app.accounts,
        ConfigManager(context), ActiveConversationTracker(), NotificationHelper(context), context,
    )

    /** A search in one conversation finds the matching message; a blank query sends nothing and keeps the results. */
    @Test
    fun searchInAConversationFindsTheMatchingMessage() {
        send(withBob, "hello Bob")
        val lunch = send(withBob, "lunch at noon?")
        val vm = InConvSearchViewModel(repo, ConfigManager(context), SavedStateHandle(mapOf("convId" to withBob)))

        // The uppercase LUNCH still finds lunch at noon?, and it is the only match.
        vm.initialize("LUNCH")
        awaitOnMainLooper(10_000) { vm.messages.value.isNotEmpty() && !vm.isLoading.value }
        assertEquals(listOf(lunch.id), vm.messages.value.map { it.id })

        // A blank query leaves both the keyword and the previous results as they were.
        vm.search("  ")
        assertEquals("LUNCH", vm.currentKeyword.value)
        assertEquals(1, vm.messages.value.size)
    }

    /** Muting and pinning from chat details are accepted by the server and stored on the conversation. */
    @Test
    fun chatDetailsMuteAndPinTheConversation() {
        // convId is given as a string and convType as an Int.
        val vm = ChatDetailViewModel(SavedStateHandle(mapOf("convId" to withBob.toString(), "convType" to 0)), repo, ConfigManager(context))
        // isMuted and isPinned follow the stored conversation only while collected.
        val job = CoroutineScope(Dispatchers.Main).launch { merge(vm.isMuted, vm.isPinned).collect {} }
        vm.toggleMute()
        awaitOnMainLooper(10_000) { vm.isMuted.value }
        vm.togglePin()
        awaitOnMainLooper(10_000) { vm.isPinned.value }
        job.cancel()
    }

    /** Two messages forwarded to two conversations arrive in both, one by one; an unknown message is refused. */
    @Test
    fun forwardSendsEachMessageToEachTarget() {
        val first = send(withBob, "first note")
        val second = send(withBob, "second note")
        val withCarol = conversationWith(carolId)
        val vm = chatViewModel()
        var done = false
        // Each of the two messages goes to each of the two targets, four forwards in all.
        vm.forwardMessages(listOf(first.id, second.id), listOf(withBob, withCarol), onSuccess = { done = true })
        awaitOnMainLooper(10_000) {
            // Carol's conversation ends up with both notes.
            done && runBlocking { db.messageDao().getRecentMessages(withCarol, aliceId, 10) }.count { it.content.contains("note") } == 2
        }
        // Bob's conversation ends with four: the two originals plus the two forwarded copies.
        awaitOnMainLooper(10_000) { runBlocking { db.messageDao().getRecentMessages(withBob, aliceId, 10) }.count { it.content.contains("note") } == 4 }

        var error: String? = null
        // 999 matches no stored message, so the error below is reported.
        vm.forwardMessages(listOf("999"), listOf(withCarol), onError = { error = it })
        awaitOnMainLooper(10_000) { error != null }
        assertEquals("消息不存在", error)
    }

    /** A favored message is listed; removing it empties the list, on the server too. */
    @Test
    fun favoritesListShowsAFavoredMessageUntilRemoved() {
        val msg = send(withBob, "keep this")
        var isNew: Boolean? = null
        // onSuccess gets true when the favorite is new.
        chatViewModel().addFavorite(msg.id, msg.timestamp, 0, onSuccess = { isNew = it })
        awaitOnMainLooper(10_000) { isNew != null }
        assertEquals(true, isNew)

        val vm = FavoriteViewModel(FavoriteRepository(app.factory, app.accounts), repo, ConfigManager(context), app.accounts)
        vm.load()
        awaitOnMainLooper(10_000) { vm.items.value.isNotEmpty() }
        // The item's preview summary is the message text.
        assertEquals("keep this", vm.items.value.single().preview.summary)

        val favorites = FavoriteRepository(app.factory, app.accounts)
        // The item is gone from items at once, so the check below needs no wait; the wait after it
        // confirms the server's list is empty too.
        vm.removeFavorite(vm.items.value.single().id)
        assertTrue(vm.items.value.isEmpty())
        awaitOnMainLooper(10_000) { runBlocking { favorites.getFavoriteList() }.data?.list?.isEmpty() == true }
    }

    /** A favorite's detail carries the message's content and origin; an unknown id gives an error. */
    @Test
    fun favoriteDetailCarriesTheSnapshot() {
        val msg = send(withBob, "see you there")
        val favorites = FavoriteRepository(app.factory, app.accounts)
        // Added directly through the repository with type 1; the answer's favorite id is used
        // below.
        val id = runBlocking { (favorites.addFavorite(1, msg.id, msg.timestamp) as Resource.Success).data!!.favorite.id }
        val vm = FavoriteViewModel(favorites, repo, ConfigManager(context), app.accounts)

        vm.loadDetail(id)
        awaitOnMainLooper(10_000) { vm.detail.value != null }
        val detail = vm.detail.value!!
        // The snapshot is a JSON object whose text field holds the message text.
        assertEquals("see you there", detail.snapshot!!["text"].asString)
        assertEquals("Alice", detail.origin_meta.from_name)
        // conv_id is compared as a string.
        assertEquals(withBob.toString(), detail.origin_meta.conv_id)

        // Clears the loaded detail first, so the failing load below starts from null.
        vm.clearDetail()
        // Id 1 matches no favorite, giving an error message and no detail.
        vm.loadDetail("1")
        awaitOnMainLooper(10_000) { vm.errorMsg.value != null }
        assertEquals(null, vm.detail.value)
    }

    /** Reporting a user is accepted once; the same report again is refused with the server's reason. */
    @Test
    fun reportIsAcceptedOnceThenRefused() {
        val vm = ReportDialogViewModel(repo)
        // createOrNull gives null for a target it rejects, and !! fails the test then.
        val target = ReportTarget.createOrNull(ReportTarget.USER, bobId.toString())!!
        var ok = false
        // The same target and number 3 are used for both reports.
        vm.submitReport(target, 3, "spam", onSuccess = { ok = true }, onError = {})
        awaitOnMainLooper(10_000) { ok }

        var error: String? = null
        // A second report of the same target, here with empty text, is refused.
        vm.submitReport(target, 3, "", onSuccess = {}, onError = { error = it })
        awaitOnMainLooper(10_000) { error != null }
        assertEquals("已举报过，请等待处理", error)
        // isSubmitting is back to false after the refusal.
        assertTrue(!vm.isSubmitting.value)
    }
}

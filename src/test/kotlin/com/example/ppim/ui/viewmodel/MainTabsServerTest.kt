/*
 * Builds MainViewModel, FriendViewModel and ProfileViewModel on the stub server the way the main
 * tabs use them, with Bob registered first and kept on a raw WebSocket and Alice registered last
 * as the signed-in account. Bob's session snapshot and socket ticket are taken before Alice
 * registers, so frames sent on that socket are encrypted with his key and come from him. bobWrites
 * opens Alice's conversation with Bob and pushes a text frame on his socket; started waits for the
 * view model's first sync, the app's socket connection and a trace log line. Each test then checks
 * state the view models expose or what the account store holds.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.result
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.handleFriendRequest
import com.example.ppim.data.repository.sendFriendRequest
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.NetworkMonitor
import com.example.ppim.util.Resource
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The main screen's tabs on the stub server: Bob (on a socket of his own, as the other account) and Alice,
 * signed in last, whose shell, conversations, contacts and profile are built as the app wires them.
 */
@RunWith(RobolectricTestRunner::class)
class MainTabsServerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val bob = app.register("bob00001", "Bob", "secret123", "13800000002")
    /**
     * Taken right after Bob registers, while his session is current; bobWrites encrypts with its
     * encKey.
     */
    private val bobSession = app.cipher.snapshot()!!
    private val bobSocket: WebSocket = runBlocking {
        // The ticket is fetched while Bob is still the current account, so the socket opened below
        // is his.
        val ticket = app.factory.getWsTicketApiService(BackendRouteHolder.apiBaseUrl).getWsTicket().data!!.ticket
        OkHttpClient().newWebSocket(
            Request.Builder().url("ws://127.0.0.1:${server.port}/ppim/ws?ticket=$ticket").build(), object : WebSocketListener() {},
        )
    }
    /**
     * Registered after Bob's socket exists, making Alice the current account for everything built
     * below.
     */
    private val alice = app.register("alice001", "Alice", "secret123", "13800000003")
    private val db = DatabaseProvider(context, app.accounts)
    /**
     * Scope for UserRepository and the unread collector, cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val chat = app.chatRepository(db)
    private val users = UserRepository(
        context, app.factory, app.accounts, db, app.ws, { chat }, { SecurityRepository(app.factory, app.accounts) }, { app.auth }, scope,
    )
    private val friends = FriendRepository(app.factory, db, app.accounts)

    @After
    fun tearDown() {
        // 1000 is the WebSocket normal-closure code.
        bobSocket.close(1000, null)
        chat.scope.cancel()
        scope.cancel()
        app.close()
        server.shutdown()
    }

    private fun mainViewModel() =
        MainViewModel(chat, friends, users, app.ws, ConfigManager(context), NetworkMonitor(context), app.accounts)

    /** Alice opens a conversation with Bob, and Bob writes in it from his socket. */
    private fun bobWrites(text: String): Int {
        // startConversation answers a pair whose first value is the conversation id; any other
        // Resource fails the cast.
        val convId = runBlocking { (chat.startConversation(peerId = bob.id) as Resource.Success).data!!.first }
        // client_msg_id is built from the text's hash, so different texts normally get different
        // ids.
        val frame = """{"type":1,"client_msg_id":"b-${text.hashCode()}","conv_id":$convId,"conv_type":0,"msg_type":0,"content":{"text":"$text"}}"""
        // Encrypted with Bob's session key, taken before Alice signed in.
        bobSocket.send(app.cipher.encrypt(frame.toByteArray(), bobSession.encKey))
        return convId
    }

    /**
     * null when the list holds no such conversation, which is what the deletion test waits for.
     */
    private fun MainViewModel.conversation(convId: Int) = conversations.value.firstOrNull { it.conversation.id == convId }?.conversation

    /**
     * Starts [vm] and waits for its first sync to end with the socket connected, and for the refresh of profile, marks
     * and groups that follows it: a list fetched there before Bob writes, and stored after his message, would undo it.
     */
    private fun started(vm: MainViewModel): MainViewModel {
        // All three conditions must hold in the same check, within ten seconds.
        awaitOnMainLooper(10_000) {
            vm._isDataInitialized.value && app.ws.connectionState.value == WsManager.ConnectionState.CONNECTED &&
                ShadowLog.getLogsForTag("PPIM_TRACE").any { it.msg.endsWith("MAIN: Groups sync completed") }
        }
        return vm
    }

    @Test
    fun theShellSyncsAtFirstStartConnectsAndCountsUnread() {
        // Bob writes before the view model exists, so the message has to arrive through its first
        // sync.
        val convId = bobWrites("hello Alice")
        val vm = mainViewModel()
        val unread = vm.conversationsUnreadCount
        // Kept collected for the whole test so that unread.value can be checked at the end.
        scope.launch { unread.collect {} }
        started(vm)

        // After the first sync Alice's account no longer needs a cold start.
        assertFalse(app.accounts.needsColdStart(alice.id!!))
        awaitOnMainLooper(10_000) { vm.conversation(convId)?.unreadCount == 1 }
        assertEquals("Bob", vm.conversation(convId)!!.name)
        // One unread message from Bob.
        awaitOnMainLooper { unread.value == 1 }
    }

    @Test
    fun aNewMessageIsListedThenPinnedFoundAndDeleted() {
        val vm = started(mainViewModel())
        val convId = bobWrites("see you at noon")
        // Both the unread count and the preview must come from this live message.
        awaitOnMainLooper(10_000) { vm.conversation(convId)?.let { it.unreadCount == 1 && it.lastMsgPreview == "see you at noon" } == true }

        // currentPinned false asks for the conversation to be pinned.
        vm.togglePinConversation(convId, currentPinned = false)
        awaitOnMainLooper(10_000) { vm.conversation(convId)?.isPinned == true }

        vm.search("noon")
        // The search waits out its 300 ms debounce on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        awaitOnMainLooper(10_000) { vm.matchedMessageGroups.value.isNotEmpty() }
        val group = vm.matchedMessageGroups.value.single()
        assertEquals(convId, group.conv_id)
        assertEquals("see you at noon", group.latest_message.content_text)
        // The query bo matches the conversation by Bob's name and is checked without idling the
        // looper.
        vm.search("bo")
        assertEquals(listOf(convId), vm.matchedConversations.value.map { it.conversation.id })

        // The wait below passes once the conversation is gone from the list.
        vm.deleteConversation(convId)
        awaitOnMainLooper(10_000) { vm.conversation(convId) == null }
    }

    @Test
    fun contactsListFriendsWithTheirOnlineState() = runBlocking {
        // The friendship is set up through the repository: Alice asks, Bob accepts under his
        // account, then Alice is current again.
        friends.sendFriendRequest(bob.id!!, "hi").result()
        app.accounts.switchAccount(bob.id!!)
        friends.handleFriendRequest(friends.getFriendRequests().result().received.single().id, true).result()
        app.accounts.switchAccount(alice.id!!)
        // The main view model is started, with the socket connected, before the contacts view
        // model is built.
        started(mainViewModel())

        val vm = FriendViewModel(friends, chat, ConfigManager(context), app.accounts)
        awaitOnMainLooper(10_000) { vm.filteredFriends.value.any { it.id == bob.id } }
        // single: Bob is Alice's only friend.
        val entry = vm.filteredFriends.value.single()
        assertEquals("Bob", entry.nickname)
        assertTrue(entry.online)
        // zz matches no friend, so the filtered list empties.
        vm.updateSearchKeyword("zz")
        awaitOnMainLooper { vm.filteredFriends.value.isEmpty() }
    }

    @Test
    fun theProfileTabShowsTheOwnAccountAndLogsOut() {
        val vm = ProfileViewModel(
            users, FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context),
            app.accounts, app.ws, ConfigManager(context),
        )
        // Read straight after construction, without waiting.
        assertEquals("Alice", vm.nickname)
        assertEquals("alice001", vm.username)

        var loggedOut = false
        vm.logout { loggedOut = true }
        awaitOnMainLooper(10_000) { loggedOut }
        // Logging out removes Alice from the stored accounts and makes her no longer the current
        // user.
        assertTrue(app.accounts.getAllAccounts().none { it.userId == alice.id })
        assertTrue(app.accounts.userId != alice.id)
    }
}

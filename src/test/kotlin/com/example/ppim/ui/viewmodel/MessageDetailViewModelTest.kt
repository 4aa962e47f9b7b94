/*
 * Checks that MessageDetailViewModel reports the readers list as denied when the group's policy
 * hides read details. The test registers Bob and then Alice, creates a group with Bob through the
 * raw API and turns show_read_details off, then builds a ChatRepository by hand, starts its socket
 * observation and connects. Once Alice's message is stored as sent, its id is handed to the view
 * model through SavedStateHandle and the readers state is awaited until it leaves Loading. chat is
 * assigned inside the test and cancelled in tearDown.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.push.JPushInitializer
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The message detail's readers through ChatRepository against the stub server: Alice (the app, with its socket)
 * writes in her group with Bob. Who read it, from the start, is in GroupChatJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
class MessageDetailViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    /**
     * Assigned in the test body, after the group has been set up.
     */
    private lateinit var chat: ChatRepository

    @After
    fun tearDown() {
        chat.scope.cancel()
        app.close()
        server.shutdown()
    }

    /** A group whose policy hides read details refuses the list, and the detail says the policy forbids it. */
    @Test
    fun aGroupThatHidesReadDetailsDeniesTheReadersList() = runBlocking {
        val bob = app.register("bob00001", "Bob", "secret123", "13800000002").id!!
        val alice = app.register("alice001", "Alice", "secret123", "13800000001").id!!
        // API calls here act as Alice, the last account registered.
        val api = app.factory.resolveApiService()
        val group = api.createGroup(mapOf("name" to "g", "group_in" to listOf(bob))).data!!.id
        // Code 0 is the success answer to the settings change.
        assertEquals(0, api.updateGroupSettings(mapOf("group_id" to group, "show_read_details" to false)).code)
        val db = DatabaseProvider(context, app.accounts)
        chat = ChatRepository(
            app.factory, db, app.ws, app.accounts, app.auth, Gson(), NotificationHelper(context),
            AppLifecycleObserver(app.accounts, { app.ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, app.accounts),
        )
        // Observation is started before connecting, the same order MessagingServerTest uses.
        chat.startWsObservation()
        app.ws.connect()
        awaitOnMainLooper(10_000) { app.ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
        // The pair holds the group conversation's id and type.
        val (convId, convType) = (chat.startConversation(groupId = group) as Resource.Success).data!!
        chat.sendMessage(app.accounts.getAccountEpochSnapshot()!!, convId, convType, "明早八点")
        var sentId: String? = null
        awaitOnMainLooper(10_000) {
            // Looks through Alice's latest 50 messages for her own one marked SENT, the state send
            // in MessagingServerTest treats as the server's receipt.
            sentId = runBlocking { db.messageDao().getRecentMessages(convId, alice, 50) }.firstOrNull { it.status == MessageStatus.SENT && it.isFromMe }?.id
            sentId != null
        }

        // The messageId key carries the sent message's id.
        val vm = MessageDetailViewModel(SavedStateHandle(mapOf("messageId" to sentId)), chat, ConfigManager(context))
        awaitOnMainLooper(10_000) { vm.readersState.value !is MessageDetailViewModel.ReadersState.Loading }
        // The denial carries the group policy's message.
        assertEquals(MessageDetailViewModel.ReadersState.Denied("群策略禁止查看阅读者列表"), vm.readersState.value)
    }
}

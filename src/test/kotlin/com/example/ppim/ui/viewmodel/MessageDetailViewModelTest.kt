package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The message detail's readers through ChatRepository against a mock backend that answers each path
 * with what the test put in [answers] (the JSON of `data`): the stub server keeps no groups yet, so
 * groups/message_readers is answered here.
 */
@RunWith(RobolectricTestRunner::class)
class MessageDetailViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /** "METHOD /ppim/path?query body" of every request. */
    private val requests = LinkedBlockingQueue<String>()
    private val answers = mutableMapOf<String, String>()
    private lateinit var accounts: AccountManager
    private lateinit var db: DatabaseProvider
    private lateinit var ws: WsManager
    private lateinit var chat: ChatRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                requests.put("${request.method} $path ${request.body.readUtf8()}")
                val answer = answers.entries.firstOrNull { path.startsWith("/ppim/${it.key}") }?.value ?: "null"
                return MockResponse().setBody("""{"code":0,"msg":"ok","data":$answer}""")
            }
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        db = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        chat = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
    }

    @After
    fun tearDown() {
        ws.scope.cancel()
        chat.scope.cancel()
        server.shutdown()
    }

    private fun sent(prefix: String) = requests.toList().filter { it.startsWith(prefix) }

    private fun conversation(id: Int, type: Int, groupId: Int? = null) = ConversationEntity(
        id = id, ownerId = 7, type = type, name = "c$id", peerId = if (type == 0) 8 else null, groupId = groupId,
        lastMsgPreview = null, lastMsgTime = 0, lastMsgId = null, unreadCount = 0, isPinned = false
    )

    private fun message(id: String, convId: Int, fromMe: Boolean) = MessageEntity(
        id = id, ownerId = 7, convId = convId, seq = 1, senderId = if (fromMe) 7 else 8, senderNickname = "n",
        receiverId = 0, content = """{"text":"hello there"}""", type = 0, timestamp = 1000, isFromMe = fromMe, status = 1
    )

    /** J23: a group message of mine lists its readers, page by page. */
    @Test
    fun messageDetailListsReadersOfMyGroupMessage() {
        runBlocking {
            db.conversationDao().insertConversation(conversation(2, 1, groupId = 30))
            db.messageDao().insertMessage(message("900", 2, fromMe = true))
        }
        answers["groups/message_readers"] = """{"count":2,"readers":[{"id":8,"nickname":"a","avatar_storage_key":null}],"next_cursor":"c1","has_more":true}"""
        val vm = MessageDetailViewModel(SavedStateHandle(mapOf("messageId" to "900")), chat, ConfigManager(context))

        awaitOnMainLooper { vm.readersState.value is MessageDetailViewModel.ReadersState.Success }
        answers["groups/message_readers"] = """{"count":2,"readers":[{"id":9,"nickname":"b","avatar_storage_key":null}],"next_cursor":null,"has_more":false}"""
        vm.loadMoreReaders()
        awaitOnMainLooper { (vm.readersState.value as MessageDetailViewModel.ReadersState.Success).readers.size == 2 }
        val state = vm.readersState.value as MessageDetailViewModel.ReadersState.Success
        assertEquals(listOf(8, 9), state.readers.map { it.id })
        assertTrue(sent("GET /ppim/groups/message_readers").last().contains("group_id=30&msg_id=900&cursor=c1"))
    }
}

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
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.ui.components.ReportTarget
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The messaging screens' view models (search, chat details, readers, forward, favorites, report)
 * through ChatRepository/FavoriteRepository against a mock backend that answers each path with
 * what the test put in [answers] (a path's answer is the JSON of `data`, or an error code).
 */
@RunWith(RobolectricTestRunner::class)
class MessagingViewModelsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /** "METHOD /ppim/path?query body" of every request. */
    private val requests = LinkedBlockingQueue<String>()
    private val answers = mutableMapOf<String, String>()
    private lateinit var accounts: AccountManager
    private lateinit var db: DatabaseProvider
    private lateinit var ws: WsManager
    private lateinit var chat: ChatRepository
    private lateinit var favorites: FavoriteRepository

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                requests.put("${request.method} $path ${request.body.readUtf8()}")
                val answer = answers.entries.firstOrNull { path.startsWith("/ppim/${it.key}") }?.value ?: "null"
                val body = if (answer.startsWith("error:")) """{"code":1,"msg":"${answer.removePrefix("error:")}","data":null}"""
                else """{"code":0,"msg":"ok","data":$answer}"""
                return MockResponse().setBody(body)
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
        favorites = FavoriteRepository(factory, accounts)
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

    private val favoriteJson = """{"id":"f1","source_type":1,"content_type":0,"preview":{"summary":"hello"},
        "origin_meta":{"from_user_id":"8","from_name":"peer","conv_type":0,"conv_id":"1","origin_at":1000},"created_at":2000"""

    /** J21: a keyword search in one conversation lists the server's hits; a blank query sends nothing. */
    @Test
    fun inConversationSearchListsHitsAndIgnoresBlankQueries() {
        answers["conversations/messages/search"] = """{"items":[{"id":"41","sender_id":8,"msg_type":0,"content":{"text":"hello there"},
            "created_at":1000,"sender_info":{"nickname":"peer","card_name":null}}],"has_more":false,"next_cursor":null}"""
        val vm = InConvSearchViewModel(chat, ConfigManager(context), SavedStateHandle(mapOf("convId" to 1)))

        vm.initialize("hello")
        awaitOnMainLooper { vm.messages.value.isNotEmpty() }
        assertEquals("41", vm.messages.value.single().id)
        assertTrue(sent("GET /ppim/conversations/messages/search").single().contains("keyword=hello&conv_id=1"))

        vm.search("   ")
        awaitOnMainLooper { !vm.isLoading.value }
        assertEquals(1, sent("GET /ppim/conversations/messages/search").size)
        assertEquals("hello", vm.currentKeyword.value)
    }

    /** J22: muting and pinning from chat details post the new state and store it on the conversation. */
    @Test
    fun chatDetailsMuteAndPinTheConversation() {
        runBlocking { db.conversationDao().insertConversation(conversation(1, 0)) }
        val vm = ChatDetailViewModel(SavedStateHandle(mapOf("convId" to "1", "convType" to 0)), chat, ConfigManager(context))
        // isMuted and isPinned follow the stored conversation only while collected.
        val job = CoroutineScope(Dispatchers.Main).launch { merge(vm.isMuted, vm.isPinned).collect {} }

        vm.toggleMute()
        awaitOnMainLooper { vm.isMuted.value }
        vm.togglePin()
        awaitOnMainLooper { vm.isPinned.value }
        assertTrue(sent("POST /ppim/conversations/mute").single().contains("\"muted\":true"))
        assertTrue(sent("POST /ppim/conversations/pin").single().contains("\"conv_id\":1"))
        job.cancel()
    }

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

    /** J24: several messages forwarded to several conversations in one request; an error reaches onError. */
    @Test
    fun forwardSendsAllMessagesToAllTargets() {
        val vm = ChatViewModel(
            chat, FileRepository(DynamicRetrofitFactory(OkHttpClient(), OkHttpClient()), OssUploader(context), accounts, ConfigManager(context), context),
            GroupRepository(DynamicRetrofitFactory(OkHttpClient(), OkHttpClient()), db, accounts), favorites, accounts,
            ConfigManager(context), ActiveConversationTracker(), NotificationHelper(context), context,
        )
        var done = false
        vm.forwardMessages(listOf("11", "12"), listOf(1, 2), onSuccess = { done = true })
        awaitOnMainLooper { done }
        val body = JsonParser.parseString(sent("POST /ppim/messages/forward").single().substringAfter(" ").substringAfter(" ")).asJsonObject
        assertEquals("[\"11\",\"12\"]", body["msg_ids"].toString())
        assertEquals("[1,2]", body["to_conv_ids"].toString())

        answers["messages/forward"] = "error:no permission"
        var error: String? = null
        vm.forwardMessages(listOf("11"), listOf(3), onError = { error = it })
        awaitOnMainLooper { error != null }
        assertEquals("no permission", error)
    }

    /** J25: the favorites list loads a page, and removing one drops it and posts its id. */
    @Test
    fun favoritesListLoadsAndRemoves() {
        answers["favorites/list"] = """{"list":[$favoriteJson}],"next_before_id":null}"""
        val vm = FavoriteViewModel(favorites, chat, ConfigManager(context), accounts)
        vm.load()
        awaitOnMainLooper { vm.items.value.isNotEmpty() }
        assertEquals(false, vm.hasMore.value)

        answers["favorites/remove"] = """{"removed":true}"""
        vm.removeFavorite("f1")
        awaitOnMainLooper { sent("POST /ppim/favorites/remove").isNotEmpty() }
        assertTrue(vm.items.value.isEmpty())
        assertTrue(sent("POST /ppim/favorites/remove").single().contains("f1"))
    }

    /** J26: a favorite's detail comes with its snapshot; a failed load leaves no detail and an error. */
    @Test
    fun favoriteDetailLoadsItsSnapshot() {
        answers["favorites/detail"] = """$favoriteJson,"snapshot":{"text":"hello"}}"""
        val vm = FavoriteViewModel(favorites, chat, ConfigManager(context), accounts)
        vm.loadDetail("f1")
        awaitOnMainLooper { vm.detail.value != null }
        assertEquals("hello", vm.detail.value!!.snapshot!!["text"].asString)
        assertTrue(sent("GET /ppim/favorites/detail?id=f1").isNotEmpty())

        vm.clearDetail()
        answers["favorites/detail"] = "error:gone"
        vm.loadDetail("f2")
        awaitOnMainLooper { vm.errorMsg.value != null }
        assertNull(vm.detail.value)
    }

    /** J27: a report posts its type, target, reason and trimmed description; a refusal reaches onError. */
    @Test
    fun reportSubmitsAndReportsRefusal() {
        val vm = ReportDialogViewModel(chat)
        var ok = false
        vm.submitReport(ReportTarget.createOrNull(ReportTarget.USER, "8")!!, 3, "spam", onSuccess = { ok = true }, onError = {})
        awaitOnMainLooper { ok }
        val body = JsonParser.parseString(sent("POST /ppim/report/submit").single().substringAfter(" ").substringAfter(" ")).asJsonObject
        assertEquals(2, body["report_type"].asInt)
        assertEquals("8", body["target_id"].asString)
        assertEquals(3, body["reason"].asInt)
        assertEquals("spam", body["description"].asString)

        answers["report/submit"] = "error:already reported"
        var error: String? = null
        vm.submitReport(ReportTarget.createOrNull(ReportTarget.MESSAGE, "5")!!, 1, "", onSuccess = {}, onError = { error = it })
        awaitOnMainLooper { error != null }
        assertEquals("already reported", error)
        assertTrue(!vm.isSubmitting.value)
    }
}

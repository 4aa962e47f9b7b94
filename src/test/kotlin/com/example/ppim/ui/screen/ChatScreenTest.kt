package com.example.ppim.ui.screen

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import android.view.View
import android.view.ViewGroup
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
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The chat screen shows the stored history, and text typed and sent from its input bar is stored as SENDING. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private lateinit var ws: WsManager
    private lateinit var chat: ChatRepository

    private fun nodes(root: View): List<SemanticsNode> {
        val owner = generateSequence(listOf(root)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<ViewRootForTest>().first().semanticsOwner
        return generateSequence(listOf(owner.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    private fun texts(root: View) = nodes(root).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    private fun tagged(root: View, tag: String) = nodes(root).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    @After
    fun tearDown() {
        ws.scope.cancel()
        chat.scope.cancel()
        server.shutdown()
    }

    @Test
    fun showsHistoryAndSendsTypedText() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                MockResponse().setBody("""{"code":0,"msg":"ok","data":null}""")
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        val accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        val db = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        chat = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
        val vm = ChatViewModel(
            chat, FileRepository(factory, OssUploader(context), accounts, ConfigManager(context), context),
            GroupRepository(factory, db, accounts), FavoriteRepository(factory, accounts), accounts, ConfigManager(context),
            ActiveConversationTracker(), NotificationHelper(context), context,
        )
        runBlocking {
            db.conversationDao().insertConversation(ConversationEntity(
                id = 1, ownerId = 7, type = 0, name = "peer", peerId = 8, lastMsgPreview = null, lastMsgTime = 1000,
                lastMsgId = "500", unreadCount = 0, isPinned = false, initialMessagesFetched = true
            ))
            db.messageDao().insertMessage(MessageEntity(
                id = "500", ownerId = 7, convId = 1, seq = 1, senderId = 8, senderNickname = "peer", receiverId = 7,
                content = """{"text":"lunch at noon?"}""", type = 0, timestamp = System.currentTimeMillis(), isFromMe = false, status = MessageStatus.SENT
            ))
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalConfigManager provides ConfigManager(context)) {
                PPIMTheme {
                    ChatScreen("1", 0, "peer", null, null, {}, {}, {}, {}, { _, _ -> }, {}, { _, _, _, _ -> }, viewModel = vm)
                }
            }
        }
        val root = activity.window.decorView
        awaitOnMainLooper(10_000) { "lunch at noon?" in texts(root) }

        tagged(root, "chat_input").config[SemanticsActions.SetText].action!!(AnnotatedString("on my way"))
        awaitOnMainLooper { nodes(root).any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_send" } }
        tagged(root, "chat_send").config[SemanticsActions.OnClick].action!!()

        var sent: MessageEntity? = null
        awaitOnMainLooper(10_000) { sent = vm.messages.value.firstOrNull { it.isFromMe }; sent != null }
        assertTrue(sent!!.content, sent!!.content.contains("on my way"))
        assertEquals(MessageStatus.SENDING, sent!!.status)
    }
}

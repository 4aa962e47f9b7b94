/*
 * Runs ChatScreen in a Robolectric activity against a stub server and a local database seeded with
 * one incoming message. The test then drives the input bar through Compose semantics actions. It
 * finds the Compose host in the view tree and flattens that host's semantics tree into a list.
 * Nodes are then picked by text or test tag, and every wait spins the main looper until its
 * condition holds.
 */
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
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.stubserver.StubServer
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The chat screen shows the stored history, and text typed and sent from its input bar is stored as my message (the socket is not connected here, so it is not acked). */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    /**
     * Assigned inside the test, and tearDown cancels its scope. It therefore has to be set before
     * anything in the test can fail.
     */
    private lateinit var chat: ChatRepository

    private fun nodes(root: View): List<SemanticsNode> {
        // Walks the view tree one level at a time: each step swaps the level for all children of
        // its ViewGroups, and ifEmpty { null } stops at the first empty level. The first
        // ViewRootForTest found is the Compose host, and its semantics owner is used.
        val owner = generateSequence(listOf(root)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<ViewRootForTest>().first().semanticsOwner
        // Uses the same level-by-level walk over the unmerged semantics tree, so children of
        // merged nodes appear on their own in the list.
        return generateSequence(listOf(owner.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    /**
     * Each node holds a list of AnnotatedString under Text, and nodes without one add nothing. The
     * result is every text string in tree order.
     */
    private fun texts(root: View) = nodes(root).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /**
     * Throws NoSuchElementException when no node has the tag. That is why the send button is
     * awaited before it is clicked.
     */
    private fun tagged(root: View, tag: String) = nodes(root).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    @After
    fun tearDown() {
        chat.scope.cancel()
        app.close()
        server.shutdown()
    }

    @Test
    fun showsHistoryAndSendsTypedText() {
        val peer = app.register("bob00001", "peer", "secret123", "13800000002").id!!
        val me = app.register("alice001", "Alice", "secret123", "13800000001").id!!
        val db = DatabaseProvider(context, app.accounts)
        chat = app.chatRepository(db)
        val vm = ChatViewModel(
            chat, FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context),
            GroupRepository(app.factory, db, app.accounts), FavoriteRepository(app.factory, app.accounts), app.accounts, ConfigManager(context),
            ActiveConversationTracker(), NotificationHelper(context), context,
        )
        // The cast fails the test unless startConversation succeeded. The first value of the
        // returned pair is the conversation id.
        val convId = runBlocking { (chat.startConversation(peerId = peer) as Resource.Success).data!!.first }
        runBlocking {
            // The conversation row is marked initialMessagesFetched = true, and its lastMsgId
            // points at the message inserted next.
            db.conversationDao().insertConversation(ConversationEntity(
                id = convId, ownerId = me, type = 0, name = "peer", peerId = peer, lastMsgPreview = null, lastMsgTime = 1000,
                lastMsgId = "500", unreadCount = 0, isPinned = false, initialMessagesFetched = true
            ))
            // The seeded message comes from the peer (isFromMe = false). So the later search for
            // my own message can only find the one sent from the input bar.
            db.messageDao().insertMessage(MessageEntity(
                id = "500", ownerId = me, convId = convId, seq = 1, senderId = peer, senderNickname = "peer", receiverId = me,
                content = """{"text":"lunch at noon?"}""", type = 0, timestamp = System.currentTimeMillis(), isFromMe = false, status = MessageStatus.SENT
            ))
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalConfigManager provides ConfigManager(context)) {
                PPIMTheme {
                    // The callbacks are no-ops and the conversation id is passed as a string. The
                    // test observes only the view model and the semantics tree.
                    ChatScreen(convId.toString(), 0, "peer", null, null, {}, {}, {}, {}, { _, _ -> }, {}, { _, _, _, _ -> }, viewModel = vm)
                }
            }
        }
        val root = activity.window.decorView
        // Waits up to 10 s. The message is stored as JSON, but only its plain text is looked for
        // among the node texts.
        awaitOnMainLooper(10_000) { "lunch at noon?" in texts(root) }

        // Calls the input's SetText action directly instead of sending key events.
        tagged(root, "chat_input").config[SemanticsActions.SetText].action!!(AnnotatedString("on my way"))
        awaitOnMainLooper { nodes(root).any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_send" } }
        tagged(root, "chat_send").config[SemanticsActions.OnClick].action!!()

        var sent: MessageEntity? = null
        // The lambda records the match and also answers the wait. So sent holds the first isFromMe
        // message once it appears in vm.messages.
        awaitOnMainLooper(10_000) { sent = vm.messages.value.firstOrNull { it.isFromMe }; sent != null }
        assertTrue(sent!!.content, sent!!.content.contains("on my way"))
    }
}

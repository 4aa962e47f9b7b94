package com.example.ppim

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the start: Alice runs the app; Bob, and Alice's other device, are sockets of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PeerChatJobsTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    private fun MainActivity.readMarks() = semanticsNodes().count { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Read") }

    /**
     * The messages Bob read show read in Alice's chat, from the history and live, and in the message's detail; from a
     * message's menu Alice replies (Bob gets the quote), pins (kept for the conversation) and recalls (Bob's copy turns
     * recalled); Bob's reply shows its quote, and a recall from her other device reaches her chat.
     */
    @Test
    fun bobReadsAlicesMessagesAndHerChatAndMessageDetailShowThemRead() {
        val bob = accounts.bob
        accounts.Socket().text("a-1", "first") // Alice's other device
        val first = bob.frame(2)["id"].asString
        bob.read(first)
        bob.frame(104)

        val activity = accounts.launch()
        activity.awaitScreen { "Bob" in activity.screenTexts() }
        activity.click("Bob")
        activity.awaitScreen { "first" in activity.screenTexts() && activity.readMarks() == 1 }

        fun menu(message: String, item: String) {
            longClick(message)
            activity.awaitScreen { anyWindowShows(item) }
            clickOnAnyWindow(item)
            settle(500) // the menu leaves the screen
        }
        fun detailShowsRead(message: String) {
            menu(message, "详情")
            activity.awaitScreen { "已读" in activity.screenTexts() }
            activity.onBackPressedDispatcher.onBackPressed()
            settle(500) // the detail leaves the screen
            activity.awaitScreen { activity.semanticsNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_input" } }
        }
        detailShowsRead("first")

        activity.type("chat_input", "second")
        val send = { activity.semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_send" } }
        activity.awaitScreen { send() != null }
        send()!!.config[SemanticsActions.OnClick].action!!()
        var second: JsonObject? = null
        activity.awaitScreen { second = bob.poll(2); second != null }
        bob.read(second!!["id"].asString)
        activity.awaitScreen { "second" in activity.screenTexts() && activity.readMarks() == 2 }
        detailShowsRead("second") // read live, by the conversation's read position

        menu("first", "回复")
        activity.type("chat_input", "third")
        send()!!.config[SemanticsActions.OnClick].action!!()
        var third: JsonObject? = null
        activity.awaitScreen { third = bob.poll(2); third != null }
        assertEquals(first, third!!["quoted_msg_id"].asString)
        assertEquals("first", third!!["quoted_snapshot"].asJsonObject["content_text"].asString)
        assertEquals("Alice", third!!["quoted_snapshot"].asJsonObject["sender_name"].asString)

        menu("second", "置顶")
        activity.awaitTexts("置顶消息") // the pinned bar
        val pins = { runBlocking { accounts.api().getConversations() }.data!!.single().pinned_messages!!.map { it.id } }
        assertEquals(listOf(second!!["id"].asString), pins()) // what her other devices, and Bob's, read with the list

        menu("third", "撤回")
        activity.awaitTexts("你撤回了一条消息")
        var recalled: JsonObject? = null
        activity.awaitScreen { recalled = bob.poll(2); recalled != null }
        assertEquals(third!!["id"].asString to 4, recalled!!["id"].asString to recalled!!["status"].asInt)
        // Her list previews the recall, not its text, and so does the server's list (Bob's, and hers when fetched again)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitTexts("[消息已撤回]")
        assertEquals("[消息已撤回]", runBlocking { accounts.api().getConversations() }.data!!.single().last_msg_preview)
        settle(500) // the chat leaves the screen
        activity.click("Bob")
        activity.awaitTexts("你撤回了一条消息")

        bob.text("b-1", "okay", quoted = third!!["id"].asString)
        activity.awaitTexts("okay", "引用的消息已撤回")
        runBlocking { accounts.api().recallMessage(mapOf("msg_id" to first, "conv_id" to accounts.convId.toString())) }
        activity.awaitScreen { activity.screenTexts().count { it == "你撤回了一条消息" } == 2 }

        activity.onBackPressedDispatcher.onBackPressed() // to the list; Bob fills the chat past a screen
        (1..29).forEach { bob.text("b-fill-$it", "第${it}条消息") }
        activity.awaitScreen { activity.screenTexts().any { "第29条消息" in it } }
        settle(500) // the chat leaves the screen
        activity.click("Bob")
        activity.awaitScreen { activity.shownTexts().let { "搜索消息和对话" !in it && ("第29条消息" in it || "第1条消息" in it) } } // the chat's messages, not the list's preview
        assertEquals(listOf(true, false, false), activity.shownTexts().let { shown -> listOf("第29条消息", "第1条消息", "回到底部").map { it in shown } }) // a full chat opens at its newest
    }
}

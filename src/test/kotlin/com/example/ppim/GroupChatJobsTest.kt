package com.example.ppim

import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A group's chat from the start (J20 in a group, J23): MainActivity under IMApplication against the stub server,
 * as Alice, whose group with Bob was made through the API; Bob is a socket of his own on the same server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GroupChatJobsTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    /** Also: a mention marks the group's conversation, and a member's profile opens from the group's page. */
    @Test
    fun aGroupsChatOpensFromTheGroupSendsATextAndListsWhoReadIt() {
        assertEquals(0, accounts.aliceCreatesGroup("周末爬山", accounts.bobId).code)
        val bob = accounts.bob
        val groupConv = bob.frame(4)["conv_id"].asInt // "Bob 加入了群聊"
        val activity = accounts.launch()
        // Bob mentions Alice: her conversation is marked, and stays marked when the list is fetched again (here for
        // the conversation of a group her other device makes).
        bob.text("b-1", "@Alice[${accounts.aliceId}] 明早出发", conv = groupConv)
        val marked = { activity.screenTexts().any { it.startsWith("[有人@我]") } }
        activity.awaitScreen(marked)
        accounts.aliceCreatesGroup("读书会")
        activity.awaitTexts("读书会")
        assertTrue(marked())
        activity.openTab("朋友", "我的群聊")
        activity.click("我的群聊")
        activity.awaitTexts("周末爬山")
        settle(500) // the list ends its transition before the tap
        activity.click("周末爬山")
        activity.awaitTexts("发起聊天", "Bob")
        settle(500) // the group's page ends its transition before the tap
        activity.click("Bob") // a member who is not her friend: his profile as the group shows it
        activity.awaitTexts("昵称", "添加好友")
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitTexts("发起聊天")
        settle(500)
        activity.click("发起聊天")
        activity.awaitTexts("Bob 加入了群聊") // the group's system message, in its chat

        activity.type("chat_input", "几点集合？")
        activity.awaitTexts("几点集合？")
        activity.click("发送")
        // Bob's socket gets it from Alice (frame 2) and he reports it read (101).
        var got: JsonObject? = null
        activity.awaitScreen { got = bob.poll(2); got != null }
        assertEquals("几点集合？", got!!["content"].asJsonObject["text"].asString)
        assertEquals("Alice", got!!["sender_info"].asJsonObject["nickname"].asString)
        bob.read(got!!["id"].asString, got!!["conv_id"].asInt)
        activity.awaitScreen { bob.poll(104) != null } // the server took his read position

        longClick("几点集合？")
        activity.awaitScreen { anyWindowShows("详情") }
        clickOnAnyWindow("详情")
        activity.awaitTexts("1 人已读", "Bob")
    }
}

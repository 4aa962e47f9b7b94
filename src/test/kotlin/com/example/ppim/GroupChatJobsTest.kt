package com.example.ppim

import android.app.Application
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.util.NotificationConstants
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A group's chat from the start (messages and their read details): MainActivity under IMApplication against the stub server,
 * as Alice, whose group with Bob was made through the API; Bob is a socket of his own on the same server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GroupChatJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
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
        accounts.aliceCreatesGroup("读书会", accounts.bobId)
        val reading = bob.frame(4)["conv_id"].asInt // "Bob 加入了群聊", after "Alice 创建了群聊"
        bob.text("b-2", "今晚读哪本", conv = reading)
        activity.awaitTexts("读书会", "Bob: 今晚读哪本")
        assertTrue(marked())
        // Its three messages count three, though the list fetched for the first already counted the next ones
        activity.screenTexts().let { assertEquals("3", it[it.indexOf("读书会") + 3]) }
        // A system message's notification names no sender: the group's name stands for it
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(NotificationConstants.messageNotificationTag(reading), 0)
        assertEquals("读书会", NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages.first().person!!.name)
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

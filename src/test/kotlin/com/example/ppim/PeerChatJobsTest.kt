package com.example.ppim

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J20, J23 from the start: Alice runs the app; Bob, and Alice's other device, are sockets of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PeerChatJobsTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    private fun MainActivity.readMarks() = semanticsNodes().count { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Read") }

    /** The messages Bob read show read in Alice's chat, from the history and live, and in the message's detail. */
    @Test
    fun bobReadsAlicesMessagesAndHerChatAndMessageDetailShowThemRead() {
        val bob = accounts.bob
        accounts.Socket().text("a-1", "first") // Alice's other device
        bob.read(bob.frame(2)["id"].asString)
        bob.frame(104)

        val activity = accounts.launch()
        activity.awaitScreen { "Bob" in activity.screenTexts() }
        activity.click("Bob")
        activity.awaitScreen { "first" in activity.screenTexts() && activity.readMarks() == 1 }

        longClick("first")
        activity.awaitScreen { anyWindowShows("详情") }
        clickOnAnyWindow("详情")
        activity.awaitScreen { "已读" in activity.screenTexts() }
        activity.onBackPressedDispatcher.onBackPressed()
        settle(500) // the detail leaves the screen

        activity.awaitScreen { activity.semanticsNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_input" } }
        activity.type("chat_input", "second")
        val send = { activity.semanticsNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_send" } }
        activity.awaitScreen { send() != null }
        send()!!.config[SemanticsActions.OnClick].action!!()
        var second: JsonObject? = null
        activity.awaitScreen { second = bob.poll(2); second != null }
        bob.read(second!!["id"].asString)
        activity.awaitScreen { "second" in activity.screenTexts() && activity.readMarks() == 2 }
        longClick("second")
        activity.awaitScreen { anyWindowShows("详情") }
        clickOnAnyWindow("详情")
        activity.awaitScreen { "已读" in activity.screenTexts() }
    }
}

package com.example.ppim

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.ppim.data.remote.ws.WsManager
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the start: Alice runs the app on the conversations tab; Bob is a socket of his own. */
@RunWith(RobolectricTestRunner::class)
class InAppBannerJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    /** Bob's message shows a banner over the main screen; tapping it opens the chat with Bob; a group's system message shows one too. */
    @Test
    fun bobsMessageShowsABannerThatOpensHisChat() {
        val activity = accounts.launch()
        activity.awaitScreen { activity.wsManagerLazy.get().connectionState.value == WsManager.ConnectionState.CONNECTED }
        settle(1_000)

        accounts.bob.text("b-1", "hi Alice")
        activity.awaitTexts("新消息 来自 Bob: hi Alice")
        activity.click("新消息 来自 Bob: hi Alice")
        activity.awaitScreen {
            activity.semanticsNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_input" } &&
                activity.screenTexts().containsAll(listOf("Bob", "hi Alice"))
        }
        accounts.aliceCreatesGroup("Team", accounts.bobId) // its system messages have no sender to name
        activity.awaitTexts("新消息 来自 Team: Bob 加入了群聊")
    }
}

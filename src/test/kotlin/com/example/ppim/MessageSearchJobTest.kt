package com.example.ppim

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.stubserver.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** J21 from the start: Bob (a socket of his own) wrote to Alice; Alice searches from the conversations tab. */
@RunWith(RobolectricTestRunner::class)
class MessageSearchJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val accounts = TwoAccounts(context, server)

    @After
    fun tearDown() {
        accounts.close()
        server.shutdown()
    }

    /** A keyword two of Bob's messages hold lists their conversation; tapping it opens the search in that chat with both hits. */
    @Test
    fun searchFromTheConversationsTabOpensTheChatsHits() {
        ShadowChoreographer.setPaused(true) // the search's spinner animates forever under idleFor
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // as the user allowed
        listOf("apple pie", "no fruit", "green apple").forEachIndexed { i, text -> accounts.bob.text("b-$i", text); accounts.bob.frame(3) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitTexts("消息", "朋友", "我", "Bob")

        activity.type("搜索消息和对话", "apple") // PPSearchBar: its placeholder is the field's sibling
        activity.awaitTexts("Bob", "2条相关消息")
        activity.click("2条相关消息")
        activity.awaitTexts("找到 2 条相关消息", "apple pie", "green apple")
    }
}

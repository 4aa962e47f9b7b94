package com.example.ppim

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.stubserver.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** J07 from the start: Alice runs the app on the conversations tab; Bob is a socket of his own. */
@RunWith(RobolectricTestRunner::class)
class InAppBannerJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val accounts = TwoAccounts(context, server)

    @After
    fun tearDown() {
        accounts.close()
        server.shutdown()
    }

    /** Bob's message shows a banner over the main screen; tapping it opens the chat with Bob. */
    @Test
    fun bobsMessageShowsABannerThatOpensHisChat() {
        ShadowChoreographer.setPaused(true) // the banner is a popup, whose frames never end under idleFor
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // as the user allowed
        // Agreed to on an earlier run: the app starts its services (the foreground observer among them) as it starts
        (context as IMApplication).startPostConsentServices()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitTexts("消息", "朋友", "我")
        activity.awaitScreen { activity.wsManagerLazy.get().connectionState.value == WsManager.ConnectionState.CONNECTED }
        settle(1_000)

        accounts.bob.text("b-1", "hi Alice")
        activity.awaitTexts("新消息 来自 Bob: hi Alice")
        activity.click("新消息 来自 Bob: hi Alice")
        activity.awaitScreen {
            activity.semanticsNodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "chat_input" } &&
                activity.screenTexts().containsAll(listOf("Bob", "hi Alice"))
        }
    }
}

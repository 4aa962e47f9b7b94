package com.example.ppim

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.stubserver.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** J45 from the start: Alice edits the notice of her group. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class NoticeEditJobTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun editingANoticeOpensItPrefilledAndSavesIt() {
        ShadowChoreographer.setPaused(true) // the notice's menu is a popup, whose frames never end under idleFor
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        PrivacyConsentManager(context).accept()
        StubServerApp(context, server).run {
            register("alice001", "Alice", "secret123", "13800000001")
            runBlocking {
                val api = factory.getApiService(BackendRouteHolder.apiBaseUrl)
                val group = api.createGroup(mapOf("name" to "Team")).data!!.id
                api.createGroupNotice(mapOf("group_id" to group, "title" to "Old title", "content" to "Bring snacks"))
            }
            close()
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitScreen { activity.screenTexts().containsAll(listOf("消息", "朋友", "我")) }
        activity.click("朋友")
        activity.awaitScreen { "我的群聊" in activity.screenTexts() }
        activity.click("我的群聊")
        activity.awaitScreen { "Team" in activity.screenTexts() }
        settle() // the list shows the stored group, then the server's answer recomposes it
        activity.click("Team")
        activity.awaitScreen { "群公告" in activity.screenTexts() }
        activity.click("群公告")
        activity.awaitScreen { "Old title" in activity.screenTexts() }
        settle() // the group detail leaves the screen (its own 更多 is still composed while it goes)
        activity.click("更多")
        activity.awaitScreen { anyWindowShows("编辑") }
        clickOnAnyWindow("编辑")

        activity.awaitScreen { activity.screenTexts().containsAll(listOf("编辑公告", "Old title", "Bring snacks")) }
        activity.type("标题", "New title")
        activity.awaitScreen { "New title" in activity.screenTexts() }
        activity.click("保存")
        activity.awaitScreen { "New title" in activity.screenTexts() && "编辑公告" !in activity.screenTexts() }
    }
}

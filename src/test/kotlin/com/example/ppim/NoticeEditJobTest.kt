package com.example.ppim

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the start: Alice edits the notice of her group. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class NoticeEditJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    @Test
    fun editingANoticeOpensItPrefilledAndSavesIt() {
        val group = accounts.aliceCreatesGroup("Team").data!!.id
        runBlocking { accounts.api().createGroupNotice(mapOf("group_id" to group, "title" to "Old title", "content" to "Bring snacks")) }

        val activity = accounts.launch()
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
        settle(500) // the editor ends its transition before the typing
        activity.type("标题", "New title")
        activity.awaitScreen { "New title" in activity.screenTexts() }
        activity.click("保存")
        activity.awaitScreen { "New title" in activity.screenTexts() && "编辑公告" !in activity.screenTexts() }
        activity.awaitScreen { "公告已更新" in accounts.toasts }
    }
}

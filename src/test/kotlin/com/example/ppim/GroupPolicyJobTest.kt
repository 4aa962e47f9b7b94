/*
 * Alice's group Hikers is created through the API before the app starts. She then reaches the
 * group's policy screen through the 朋友 tab, 我的群聊, the group itself and its 群设置.
 */
package com.example.ppim

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GroupPolicyJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    @Test
    fun groupPolicyIsReachedFromTheGroupsSettings() {
        accounts.aliceCreatesGroup("Hikers")
        val activity = accounts.launch()
        activity.openTab("朋友", "我的群聊")
        activity.click("我的群聊")
        activity.awaitTexts("Hikers")
        settle(500) // the list ends its transition before the tap
        // The list's 更多 menu is opened, and its two entries are awaited before the group row is
        // tapped.
        activity.click("更多")
        activity.awaitTexts("搜索群组", "创建群组")
        activity.click("Hikers")
        activity.awaitTexts("群设置")
        activity.click("群设置")
        activity.awaitTexts("群策略", "全体禁言")
        activity.click("群策略")
        activity.awaitTexts("群邀请权限")
    }
}

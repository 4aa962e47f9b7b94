/*
 * Bob is made Alice's friend before launch. From his profile's 更多 menu, Alice opens the report
 * form, submits it and waits for the confirmation text.
 */
package com.example.ppim

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ProfileReportJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    @Test
    fun aFriendIsReportedFromTheirProfile() {
        accounts.befriend()
        val activity = accounts.launch()
        activity.openTab("朋友", "Bob")
        activity.click("Bob")
        activity.awaitTexts("好友资料")
        activity.click("更多")
        activity.awaitTexts("举报")
        activity.click("举报")
        activity.awaitTexts("举报用户", "提交举报")
        // The form is submitted as it opens, with nothing typed or chosen first.
        activity.click("提交举报")
        activity.awaitTexts("举报已提交")
    }
}

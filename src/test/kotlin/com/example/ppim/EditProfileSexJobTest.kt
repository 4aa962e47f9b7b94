/*
 * Alice opens her own profile from the 我 tab and edits it, choosing a sex in its dialog and
 * saving. The test checks three things: the dialog is gone after the choice, the server's
 * confirmation toast appears, and reopening the editor shows the sex that was saved.
 */
package com.example.ppim

import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class EditProfileSexJobTest {
    private val accounts = AliceAndBob()

    @After
    fun tearDown() = accounts.close()

    @Test
    fun theSexIsChosenInItsDialogAndSaved() {
        val activity = accounts.launch()
        activity.click("我")
        activity.awaitTexts("Alice")
        activity.click("Alice")
        activity.awaitTexts("编辑资料")
        activity.click("编辑资料")
        activity.awaitTexts("未设置", "保存")
        // 未设置 is the sex row's value while none is chosen; tapping that text opens the choice
        // dialog.
        activity.click("未设置")
        activity.awaitTexts("选择性别", "男", "女")
        activity.click("男")
        // Gives the dialog time to leave, so the absence check below does not catch it mid-exit.
        settle(500)
        assertFalse("选择性别" in activity.screenTexts())
        activity.awaitTexts("男")
        activity.click("保存")
        activity.awaitTexts("我的资料")
        activity.awaitScreen { "资料已保存" in accounts.toasts } // the server's answer, toasted
        activity.click("编辑资料") // the saved choice
        activity.awaitTexts("男", "保存")
    }
}

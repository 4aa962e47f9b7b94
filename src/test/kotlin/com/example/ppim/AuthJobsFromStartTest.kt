/*
 * Drives sign-in, password reset, account switching and phone binding through the UI, the way a
 * user taps and types, against a fresh StubServer with consent already accepted. Accounts are
 * created through StubServerApp before launch, and signUp decides whether the device keeps them,
 * which in turn decides whether the app opens on Login or on the main screen. Server probes such
 * as lastCaptchaAnswer, lastSmsCode and isOnline let a test read the captcha answers and SMS codes
 * a user would see. until keeps the main looper running through settle until a condition holds.
 */
package com.example.ppim

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.dto.SecurityQuestionItemDto
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.stubserver.StubServer
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in and account jobs from the start (MainActivity under IMApplication against the stub backend), as a user taps and types. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AuthJobsFromStartTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StubServer
    private lateinit var app: StubServerApp

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server = StubServer().start()
        app = StubServerApp(context, server)
        // Consent is accepted before any launch, so no test meets the privacy gate.
        PrivacyConsentManager(context).accept()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Signs [username] up on the server; with [keep] false the device keeps no account, so the app starts on Login. */
    private fun signUp(username: String, phone: String, keep: Boolean = false) = app.register(username, username.take(5), PASSWORD, phone).also {
        // The helper is closed right after registering; with keep true, each account stays saved,
        // so two kept sign-ups both appear in the account switcher.
        app.close()
        // The server still holds the user while the device forgets it, so the test must log in or
        // reset through the UI.
        if (!keep) app.accounts.clearAll()
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the app until [done] holds; fails after 20 s. */
    private fun until(done: () -> Boolean) {
        // The 20-second deadline is in wall time, and check throws IllegalStateException("timed
        // out") once it passes.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs the looper for 200 ms, so network results reach the screen before
            // done is checked again.
            settle(200)
        }
    }

    /** The captcha dialog open on the screen takes the answer of the captcha the server handed out for it (the last one, unused). */
    private fun MainActivity.passCaptcha() {
        awaitTexts("图形验证码")
        // Waits until the server has issued a captcha answer, so the value typed is never null.
        until { server.lastCaptchaAnswer() != null }
        settle(300)
        type("请输入图中字符", server.lastCaptchaAnswer()!!)
        click("确定")
        // Settling after the tap lets the captcha's result, either a closed dialog or a refusal,
        // reach the screen.
        settle()
    }

    /** Starts the app and opens 我 → 账号与安全. */
    private fun launchToAccountSecurity() = launch().apply {
        awaitTexts("消息", "朋友", "我")
        click("我")
        awaitTexts("账号与安全")
        click("账号与安全")
    }

    /** Runs [send] and returns the code it had the server text to [phone]. */
    private fun smsTo(phone: String, send: () -> Unit): String {
        // Noting the number's current code first lets a later code to the same number be
        // recognised: the wait holds until the value changes.
        val before = server.lastSmsCode(phone)
        send()
        until { server.lastSmsCode(phone) != before }
        return server.lastSmsCode(phone)!!
    }

    @Test
    fun aLogoutAfterAnAccountSwitchReturnsToLogin() {
        // Both accounts stay saved, so the switcher can offer alice while the main screen is open.
        signUp("alice001", PHONE, keep = true)
        signUp("bob00001", "13800000002", keep = true)
        val activity = launch()
        activity.awaitTexts("消息", "朋友", "我")
        activity.click("我")
        activity.awaitTexts("切换账户")
        activity.click("切换账户")
        // The switcher shows the nickname signUp gave, which is username.take(5); for example,
        // "alice001" becomes "alice".
        activity.awaitTexts("切换账号", "alice")
        activity.click("alice")
        activity.awaitTexts("消息", "朋友", "我")
        activity.click("我")
        activity.awaitTexts("alice", "退出登录")
        activity.click("退出登录")
        activity.awaitTexts("确定要退出登录吗？")
        activity.click("确定")
        activity.awaitTexts("忘记密码？", "立即注册")
        settle()
        // A further settle and recheck ensure the app stays on login after logout, instead of
        // moving on to the other saved account.
        assertTrue(activity.screenTexts().contains("立即注册"))
    }

    /** A failed login from 添加账号 leaves the current account online. */
    @Test
    fun aFailedAddAccountLoginKeepsTheCurrentAccountOnline() {
        // The id is kept so the server can be asked whether alice's connection is online.
        val id = signUp("alice001", PHONE, keep = true).id!!
        val activity = launch()
        activity.awaitTexts("消息", "朋友", "我")
        // Alice is known to be online before the failing login, so the final wait checks that she
        // stays so.
        until { server.isOnline(id) }
        activity.click("我")
        activity.awaitTexts("切换账户")
        activity.click("切换账户")
        activity.awaitTexts("添加账号")
        activity.click("添加账号")
        activity.awaitTexts("忘记密码？")
        activity.type("用户名或手机号", "alice001")
        activity.type("密码", "wrong-pass")
        activity.click("未同意")
        // The collector starts on an unconfined scope before the tap, so the toast cannot be
        // missed; it is cancelled once the expected message has been seen.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val toasts = toastsShown(scope)
        activity.click("登录")
        until { "账号或密码错误" in toasts }
        scope.cancel()
        // The current account must still be online after the failed login from 添加账号.
        until { server.isOnline(id) }
    }

    @Test
    fun smsLoginClosesTheCaptchaOnceTheCodeIsSent() {
        // The account is not kept, so the app opens on Login and the SMS flow has to sign in.
        signUp("alice001", PHONE)
        val activity = launch()
        activity.awaitTexts("忘记密码？")
        activity.click("未同意") // the agreement
        activity.click("手机号登录")
        // Settling lets the phone-number form replace the password form before typing.
        settle(500)
        activity.type("手机号", PHONE)
        // The captcha is passed inside send, so the awaited code is the one its acceptance caused
        // the server to send.
        val code = smsTo(PHONE) {
            activity.click("获取验证码")
            activity.passCaptcha()
        }
        // The captcha dialog must close by itself once the code has been sent.
        until { "图形验证码" !in activity.screenTexts() }
        activity.type("验证码", code)
        activity.click("登录")
        activity.awaitTexts("消息", "朋友", "我")
    }

    @Test
    fun aResetBySmsReturnsToLogin() {
        signUp("alice001", PHONE)
        val activity = launch()
        activity.awaitTexts("忘记密码？")
        activity.click("未同意")
        activity.click("忘记密码？")
        activity.awaitTexts("验证手机号")
        activity.type("手机号", PHONE)
        val code = smsTo(PHONE) {
            activity.click("获取验证码")
            activity.passCaptcha()
        }
        // The new-password fields appear after the code is sent, before it is typed.
        activity.awaitTexts("设置新密码", "新密码")
        activity.type("验证码", code)
        activity.type("新密码", "newpass456")
        activity.click("重置密码")
        activity.awaitTexts("忘记密码？", "立即注册")
        settle()
        assertTrue(activity.screenTexts().contains("立即注册"))
        // A fresh login through the repository with the new password shows that the reset reached
        // the server.
        assertTrue(runBlocking { app.auth.login("alice001", "newpass456").result() }.isSuccess)
    }

    /** Each refusal (no questions, a wrong answer) stays on screen; the accepted captcha's dialog closes. */
    @Test
    fun aResetBySecurityQuestionShowsEachRefusalAndEndsOnce() {
        // bob is registered with no security questions and is not kept, so the lookup for him must
        // be refused.
        signUp("bob00001", "13800000002")
        signUp("alice001", PHONE, keep = true)
        runBlocking {
            // The repository acts for the saved account, which is alice, signed up last with keep
            // true, so she gets the one question.
            SecurityRepository(app.factory, app.accounts).setupSecurityQuestions(
                SetupSecurityQuestionsRequest(password = PASSWORD, questions = listOf(SecurityQuestionItemDto("宠物的名字", "Momo")))
            ).result()
        }
        // Clearing the saved accounts makes launch open on Login for the reset flow.
        app.accounts.clearAll()
        val activity = launch()
        activity.awaitTexts("忘记密码？")
        activity.click("未同意")
        activity.click("忘记密码？")
        activity.awaitTexts("忘记注册手机号？请使用「忘记密码」进行密保验证")
        activity.click("忘记注册手机号？请使用「忘记密码」进行密保验证")
        activity.awaitTexts("通过密保问题找回")
        activity.type("用户名", "bob00001")
        activity.click("获取密保问题")
        activity.passCaptcha()
        // A refused lookup leaves the captcha dialog open alongside the message.
        activity.awaitTexts("该账号未设置密保问题", "图形验证码")
        settle()
        assertTrue(activity.screenTexts().contains("该账号未设置密保问题"))

        activity.type("用户名", "alice001")
        // The dialog is still open, so passing it again resubmits the lookup with the new username
        // without tapping 获取密保问题.
        activity.passCaptcha()
        activity.awaitTexts("宠物的名字")
        // An accepted captcha closes its dialog.
        assertFalse(activity.screenTexts().contains("图形验证码"))
        activity.click("宠物的名字")
        settle()
        activity.type("答案", "Mimi")
        activity.type("新密码", "newpass456")
        activity.type("确认密码", "newpass456")
        activity.click("重置密码")
        activity.passCaptcha()
        // A wrong answer is refused like the lookup was, and the dialog stays open for another
        // try.
        activity.awaitTexts("密保答案错误", "图形验证码")
        settle()
        assertTrue(activity.screenTexts().contains("密保答案错误"))

        // The corrected answer is sent by passing the still-open captcha once more.
        activity.type("答案", "Momo")
        activity.passCaptcha()
        // one step back, to the reset by SMS it was opened from
        activity.awaitTexts("验证手机号", "忘记注册手机号？请使用「忘记密码」进行密保验证")
        // Only the right answer changes the password, and the new one logs in.
        assertTrue(runBlocking { app.auth.login("alice001", "newpass456").result() }.isSuccess)
    }

    /** An account the server holds without a phone binds one: a wrong code's message, then the right code; the menu then shows the number. */
    @Test
    fun anAccountWithoutAPhoneBindsOneAndTheMenuShowsIt() {
        // With the phone removed on the server, the account's menu shows 未绑定 and offers to bind a
        // number.
        server.dropPhone(signUp("alice001", PHONE, keep = true).id!!)
        val activity = launchToAccountSecurity()
        activity.awaitTexts("绑定手机号", "未绑定")
        activity.click("绑定手机号")
        activity.awaitTexts("绑定手机号后，可用于短信登录、找回密码等功能")
        activity.type("手机号", NEW_PHONE)
        val code = smsTo(NEW_PHONE) {
            activity.click("获取验证码")
            activity.passCaptcha()
        }
        // The wrong code always differs from the real one: it is "000000" unless that is the code
        // sent, in which case it is "111111".
        activity.type("验证码", if (code == "000000") "111111" else "000000")
        activity.click("绑定")
        activity.awaitTexts("验证码错误或已过期")
        activity.type("验证码", code)
        activity.click("绑定")
        // The menu masks all but the first three and last four digits, so 13900000008 shows as
        // 139****0008.
        activity.awaitTexts("更换手机号", "139****0008")
    }

    /** The old number's code opens step 2, where the new number gets its own code; the menu then shows the new number. */
    @Test
    fun changingThePhoneSendsToTheNewNumberAndTheMenuShowsIt() {
        signUp("alice001", PHONE, keep = true)
        val activity = launchToAccountSecurity()
        // PHONE, 13800000001, is shown masked as 138****0001 before the change.
        activity.awaitTexts("更换手机号", "138****0001")
        activity.click("更换手机号")
        activity.awaitTexts("验证原手机号")
        val oldCode = smsTo(PHONE) {
            activity.click("获取验证码")
            activity.passCaptcha()
        }
        activity.type("验证码", oldCode)
        // The old number's code must be accepted before step 2 asks for a new number.
        activity.click("下一步")
        activity.awaitTexts("请输入新手机号并验证")
        activity.type("新手机号", NEW_PHONE)
        val newCode = smsTo(NEW_PHONE) {
            activity.click("获取验证码") // nothing was sent to this number yet
            activity.passCaptcha()
        }
        activity.type("验证码", newCode)
        activity.click("确认换绑")
        // Once the change is confirmed, the menu shows the new number masked.
        activity.awaitTexts("更换手机号", "139****0008")
    }

    /**
     * PHONE and bob's 13800000002 are registered numbers, and NEW_PHONE differs from both, so
     * binding and changing target a number that no account here holds.
     */
    private companion object {
        const val PASSWORD = "secret123"
        const val PHONE = "13800000001"
        const val NEW_PHONE = "13900000008"
    }
}

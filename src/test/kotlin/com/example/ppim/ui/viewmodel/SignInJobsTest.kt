/*
 * Drives AuthViewModel, PreLoginFeedbackViewModel and AccountManager's account switching against a
 * StubServer started for each test instance. The view model is built from StubServerApp's auth
 * repository, a SecurityRepository, privacy consent and the push and crash initialisers. Tests
 * fill UI fields through the update methods, trigger an action, then run the main looper until a
 * UI state flag or callback changes. Captcha answers are read back from the server by key and SMS
 * codes by phone. After app.register the last registered account is current, which the switching
 * test checks.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.AccountSwitchEvent
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.dto.SecurityQuestionItemDto
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.repository.PreLoginFeedbackRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.push.JPushInitializer
import com.example.ppim.result
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.crash.BuglyDiagnosticsPreference
import com.example.ppim.util.crash.BuglyInitializer
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs through AuthViewModel and its repositories, against the stub server (login by SMS and the password resets run from the start in AuthJobsFromStartTest). */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val security = SecurityRepository(app.factory, app.accounts)
    private val consent = PrivacyConsentManager(context)
    private val vm = AuthViewModel(
        app.auth, security, consent, JPushInitializer(context, consent),
        BuglyInitializer(consent, app.accounts, BuglyDiagnosticsPreference(context)),
    )

    @After
    fun tearDown() {
        app.close()
        server.shutdown()
    }

    /**
     * Waits for the view model to load a captcha key, then asks the server for that key's answer;
     * key is a function so the latest state is read each time.
     */
    private fun answerOf(key: () -> String): String {
        awaitOnMainLooper { key().isNotBlank() }
        return server.captchaAnswer(key())!!
    }

    @Test
    fun passwordLoginAsksForTheCaptchaAfterRefusals() {
        val me = app.register("alice001", "Alice", "secret123", PHONE)
        vm.updateLoginField(username = "alice001", password = "wrong-one")
        // Three refused passwords in a row; the error is cleared after each so the next wait sees
        // a new error.
        repeat(3) {
            vm.loginWithPassword {}
            awaitOnMainLooper { vm.loginUiState.value.error != null }
            vm.clearLoginError()
        }
        // After the refusals the view model must ask for a captcha before the right password gets
        // in.
        awaitOnMainLooper { vm.loginUiState.value.needCaptcha }
        var loggedIn = false
        vm.updateLoginField(password = "secret123", captchaCode = answerOf { vm.loginUiState.value.captchaKey })
        vm.loginWithPassword { loggedIn = true }
        awaitOnMainLooper { loggedIn }
        assertEquals(me.id, app.accounts.getCurrentUserId())
        // Logging in issues a token different from the one returned at registration.
        assertTrue(app.accounts.getToken() != me.access_token)
    }

    @Test
    fun aLoginOnAnUntrustedDevicePassesTheChallengeBySmsOrBySecurityQuestion() = runBlocking {
        val me = app.register("alice001", "Alice", "secret123", PHONE)
        // Sets one security question so that method is offered in the challenge; the answer is
        // stored as Momo.
        security.setupSecurityQuestions(
            SetupSecurityQuestionsRequest(password = "secret123", questions = listOf(SecurityQuestionItemDto("宠物的名字", "Momo")))
        ).result()
        for (method in listOf("sms", "security_question")) {
            // Clears trusted devices each round, so the second login is again from an untrusted
            // device even though the first one succeeded.
            security.removeAllTrustedDevices().result()
            vm.updateLoginField(username = "alice001", password = "secret123")
            vm.loginWithPassword {}
            awaitOnMainLooper { vm.pendingChallengeData.value != null }
            val challenge = vm.pendingChallengeData.value!!
            assertEquals(listOf("sms", "security_question"), challenge.verify_methods)
            // Consumed so that the next round's wait sees only a new challenge.
            vm.consumePendingChallengeData()
            var loggedIn = false
            if (method == "sms") {
                // The SMS path needs a captcha first: the dialog is shown and loaded and the
                // captcha answered before the SMS is requested.
                vm.showChallengeCaptchaDialog()
                vm.loadChallengeCaptcha()
                vm.updateChallengeCaptchaCode(answerOf { vm.challengeVerifyUiState.value.captchaKey })
                vm.sendChallengeSms(challenge.challenge_id!!)
                awaitOnMainLooper { vm.challengeVerifyUiState.value.smsSent }
                vm.updateChallengeField(smsCode = server.lastSmsCode(PHONE)!!)
                vm.verifyChallengeWithSms(challenge.challenge_id!!) { loggedIn = true }
            } else {
                // Answered as momo though Momo was set, so verification is expected to accept a
                // different letter case.
                vm.updateChallengeField(selectedQuestionIndex = 0, answer = "momo")
                vm.verifyChallengeWithQuestion(challenge.challenge_id!!, challenge.security_questions) { loggedIn = true }
            }
            awaitOnMainLooper { loggedIn }
            assertEquals(me.id, app.accounts.getCurrentUserId())
        }
    }

    @Test
    fun registerThroughItsStepsEndsLoggedIn() {
        // Basic info is checked locally: submitBasicInfo moves to step 1 at once, with no wait.
        vm.updateRegisterField(username = "bob00001", nickname = "Bob", password = "secret123")
        vm.submitBasicInfo()
        assertEquals(1, vm.registerUiState.value.step)
        vm.updateRegisterField(phone = PHONE)
        vm.showRegisterCaptchaDialog()
        // The SMS captcha must be answered before sendRegisterSms; a started countdown shows the
        // SMS went out.
        vm.updateRegisterField(smsCaptchaCode = answerOf { vm.registerUiState.value.smsCaptchaKey })
        vm.sendRegisterSms()
        awaitOnMainLooper { vm.registerUiState.value.countdown > 0 }
        vm.updateRegisterField(authCode = server.lastSmsCode(PHONE)!!)
        vm.verifyRegistration()
        awaitOnMainLooper { vm.registerUiState.value.isCompleted }
        // Only the new account is saved, and a token is stored for it.
        assertEquals("bob00001", app.accounts.getAllAccounts().single().username)
        assertTrue(app.accounts.getToken() != null)
    }

    @Test
    fun preLoginFeedbackUploadsTheReport() {
        // Needs only the public API; no account is registered in this test.
        val feedback = PreLoginFeedbackViewModel(PreLoginFeedbackRepository(context, app.publicApi))
        feedback.updateDescription("登录页一直转圈，无法登录")
        feedback.submit()
        // Allows up to 15 000 ms for the report to upload.
        awaitOnMainLooper(15_000) { feedback.uiState.value.submitted || feedback.uiState.value.error != null }
        assertEquals(null, feedback.uiState.value.error)
        assertTrue(feedback.uiState.value.submitted)
    }

    @Test
    fun theSavedAccountsAreListedAndSwitchingToOneMakesItCurrent() = runBlocking {
        // Bob is registered second and so ends up current, as checked below.
        val first = app.register("alice001", "Alice", "secret123", PHONE)
        val second = app.register("bob00001", "Bob", "secret123", "13800000002")
        assertEquals(listOf(first.id, second.id), app.accounts.getAllAccounts().map { it.userId }.sorted())
        assertEquals(second.id, app.accounts.getCurrentUserId())
        // Awaits the first switch event from accountSwitchedEvent.
        val event = async { app.accounts.accountSwitchedEvent.first() }
        assertTrue(app.accounts.switchAccount(first.id!!))
        // The event carries the target account's id and true.
        assertEquals(AccountSwitchEvent(first.id!!, true), event.await())
        assertEquals(first.id, app.accounts.getCurrentUserId())
        // Switching back restores the token the first account got at registration.
        assertEquals(first.access_token, app.accounts.getToken())
    }

    @Test
    fun aWrongCodeAnEmptyFieldAndARefusedPasswordShowTheirMessages() {
        app.register("alice001", "Alice", "secret123", PHONE)
        // An empty password is refused locally, so the error is read at once without waiting.
        vm.updateLoginField(username = "alice001", password = "")
        vm.loginWithPassword {}
        assertEquals("请填写账号和密码", vm.loginUiState.value.error)
        vm.updateLoginField(password = "wrong-one")
        vm.loginWithPassword {}
        awaitOnMainLooper { vm.loginUiState.value.error != null }
        assertEquals("账号或密码错误", vm.loginUiState.value.error)
        // Phone and code are set after switching to SMS mode; 000000 is a code the server is
        // expected to refuse.
        vm.switchLoginMode(LoginMode.SMS)
        vm.updateLoginField(phone = PHONE, smsCode = "000000")
        vm.loginWithSms {}
        awaitOnMainLooper { vm.loginUiState.value.error != null }
        assertEquals("验证码错误或已过期", vm.loginUiState.value.error)
        // A 5-character password fails local validation with the minimum-6 message.
        vm.updateRegisterField(username = "bob00001", nickname = "Bob", password = "12345")
        vm.submitBasicInfo()
        assertEquals("密码至少6位", vm.registerUiState.value.passwordError)
    }

    private companion object {
        /**
         * Registered number that lastSmsCode is looked up by.
         */
        const val PHONE = "13800000001"
    }
}

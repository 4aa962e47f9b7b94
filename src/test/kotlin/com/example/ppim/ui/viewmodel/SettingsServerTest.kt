/*
 * Runs SettingsViewModel and BugReportViewModel end to end against a StubServer started for each
 * test instance, with StubServerApp supplying the factory, accounts, auth, socket and public API.
 * setUp registers one account, which the tests act as, and wires real SecurityRepository and
 * UserRepository instances, giving UserRepository its chat, security and auth through dagger.Lazy.
 * Each test calls view model methods, then runs the main looper through awaitOnMainLooper until a
 * callback or state flow shows the result. Captcha answers and sent SMS codes are read back from
 * the server. tearDown cancels the coroutine scopes before closing the databases, the app and the
 * server.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.repository.BugReportRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.result
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.crash.BuglyDiagnosticsPreference
import com.example.ppim.util.crash.BuglyInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings and account jobs through SettingsViewModel and its repositories against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SettingsServerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started as the field is initialised, so the server is up before StubServerApp is built on
     * it.
     */
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    /**
     * Handed to UserRepository and BugReportRepository and cancelled in tearDown, so their work
     * ends with the test.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var provider: DatabaseProvider
    private lateinit var chat: ChatRepository
    private lateinit var vm: SettingsViewModel

    @Before
    fun setUp() {
        // Registered before the database provider is created; later tests use this password and
        // this phone number.
        app.register("alice001", "Alice", "secret123", "13800000001")
        provider = DatabaseProvider(context, app.accounts)
        chat = app.chatRepository(provider)
        val security = SecurityRepository(app.factory, app.accounts)
        val users = UserRepository(
            context, app.factory, app.accounts, provider, app.ws,
            dagger.Lazy { chat }, dagger.Lazy { security }, dagger.Lazy { app.auth }, scope
        )
        // Only needed as the last SettingsViewModel argument.
        val bugly = BuglyInitializer(PrivacyConsentManager(context), app.accounts, BuglyDiagnosticsPreference(context))
        vm = SettingsViewModel(security, app.auth, users, bugly)
    }

    @After
    fun tearDown() {
        // Scopes are cancelled first so no coroutine still touches the databases or the server
        // while they are closed below.
        scope.cancel()
        chat.scope.cancel()
        provider.closeAll()
        app.close()
        server.shutdown()
    }

    /**
     * Fetches a new image captcha key and asks the stub server for its answer, so an SMS request
     * can pass the captcha; the !! fails the test if the server knows no answer for the key.
     */
    private fun captcha(): Pair<String, String> = runBlocking {
        val key = app.auth.getImageCaptcha().result().captcha_key
        key to server.captchaAnswer(key)!!
    }

    /** Password change (a wrong old one refused with the server's word), sessions, devices and trust, the log, deactivation. */
    @Test
    fun accountSecurity() {
        var error: String? = null
        // The wrong old password is tried first, while secret123 is still the real one.
        vm.changePassword("wrong-one", "newpass1", onError = { error = it })
        awaitOnMainLooper { error != null }
        assertEquals("原密码错误", error)
        var changed: String? = null
        // From here on the password is newpass1, which deactivation at the end must use.
        vm.changePassword("secret123", "newpass1", onSuccess = { changed = it })
        awaitOnMainLooper { changed != null }

        vm.loadSessions()
        awaitOnMainLooper { vm.sessions.value.isNotEmpty() }
        // Only the current session exists, and its last-seen time may not be earlier than its
        // issue time.
        vm.sessions.value.single().let { assertTrue(it.is_current && it.iat_ms != null && it.last_seen_ms!! >= it.iat_ms!!) }
        vm.loadDevices()
        // Waits for loading to end as well as for data, so the list read next is complete.
        awaitOnMainLooper { vm.devices.value.isNotEmpty() && !vm.devicesLoading.value }
        val key = vm.devices.value.single().device_key
        var trusted = false
        vm.addTrustedDevice(key, onSuccess = { trusted = true })
        awaitOnMainLooper { trusted }
        vm.loadTrustedDevices()
        // Waits until the trusted list holds exactly the device just trusted.
        awaitOnMainLooper { vm.trustedDevices.value.map { it.device_key } == listOf(key) }
        vm.loadAuthLogs()
        awaitOnMainLooper { vm.authLogs.value.isNotEmpty() && !vm.authLogsLoading.value }
        assertTrue(vm.authLogs.value.all { it.result })

        var deactivated = false
        vm.deactivateAccount(password = "newpass1", onSuccess = { deactivated = true })
        // Stops on either outcome, so a refusal fails the assertion on the error instead of timing
        // out.
        awaitOnMainLooper { deactivated || vm.securityVerifyState.value.error != null }
        assertEquals(null, vm.securityVerifyState.value.error)
    }

    /** A wrong SMS code is refused with the server's message; the right one binds the number. */
    @Test
    fun bindPhone() {
        // The captcha key and answer must exist before the bind SMS can be requested.
        val (key, answer) = captcha()
        vm.updatePhoneBindField(phone = "13900000009")
        vm.sendBindPhoneSmsWithCaptcha(key, answer)
        // Waits for the countdown to start or an error to appear.
        awaitOnMainLooper { vm.phoneBindState.value.countdown > 0 || vm.phoneBindState.value.error != null }
        // A code the server is expected to refuse; the message is then read from phoneBindState,
        // not only from the callback.
        vm.updatePhoneBindField(smsCode = "000000")
        var error: String? = null
        vm.bindPhone(onSuccess = {}, onError = { error = it })
        awaitOnMainLooper { error != null }
        assertEquals("验证码错误或已过期", vm.phoneBindState.value.error)

        // The code the stub server last sent to this number, so this attempt uses the real one.
        vm.updatePhoneBindField(smsCode = server.lastSmsCode("13900000009")!!)
        var bound: String? = null
        vm.bindPhone(onSuccess = { bound = it }, onError = {})
        awaitOnMainLooper { bound != null }
        assertEquals("13900000009", bound)
    }

    /** A saved option is kept by the server and in the view model; teen mode goes on, and off with the bound phone's code. */
    @Test
    fun privacyOptionsAndTeenMode() {
        vm.loadPrivacySettings()
        awaitOnMainLooper { vm.privacySettings.value != null }
        var saved = false
        // Sends two fields as a map; find_me_method is checked on the view model, and both are
        // read back from the server below.
        vm.savePrivacySettings(mapOf("find_me_method" to 2, "allow_multi_device_online" to false), onSuccess = { saved = true }, onError = {})
        awaitOnMainLooper { saved }
        assertEquals(2, vm.privacySettings.value!!.find_me_method)
        // A new SecurityRepository with forceRefresh, so the values come from the server and not
        // from anything the view model's repository holds.
        val stored = runBlocking { SecurityRepository(app.factory, app.accounts).getPrivacySettings(forceRefresh = true).result() }
        assertEquals(2 to false, stored.find_me_method to stored.allow_multi_device_online)

        vm.enableTeenMode()
        // Compared with true so the wait ends only once the flag is actually set, not while it is
        // null.
        awaitOnMainLooper { vm.teenMode.value == true }
        vm.loadTeenModeCaptcha()
        // An empty captchaKey means the captcha has not loaded yet.
        awaitOnMainLooper { vm.teenModeState.value.captchaKey.isNotEmpty() }
        vm.updateTeenModeField(captchaCode = server.captchaAnswer(vm.teenModeState.value.captchaKey))
        vm.sendTeenModeSms()
        awaitOnMainLooper { vm.teenModeState.value.countdown > 0 }
        var off: String? = null
        // The SMS went to the phone registered in setUp; both callbacks set off, so the wait ends
        // either way and the assertion decides.
        vm.disableTeenMode(server.lastSmsCode("13800000001")!!, onSuccess = { off = it }, onError = { off = it })
        awaitOnMainLooper { off != null }
        assertEquals(false, vm.teenMode.value)
    }

    /** The report's description and logs are uploaded, then confirmed under the signed-in account. */
    @Test
    fun bugReportIsUploadedAndConfirmed() {
        // Uses the shared scope, so the cancel in tearDown also stops the report's background
        // work.
        val report = BugReportViewModel(BugReportRepository(context, app.publicApi, app.factory, app.accounts, scope))
        report.updateDescription("crash on open")
        report.setAllowSendLog(true)
        report.submit()
        // Allows 10 000 ms for the description and logs to upload and be confirmed.
        awaitOnMainLooper(10_000) { report.submitSuccess.value != null || report.submitError.value != null }
        assertEquals(null, report.submitError.value)
        // The success message must begin with "log".
        assertTrue(report.submitSuccess.value!!.startsWith("log"))
    }
}

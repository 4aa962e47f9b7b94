/*
 * Drives AuthRepository end to end against a local StubServer through StubServerApp, which holds
 * the cipher session, the account store and the API services. A single test walks one account
 * through sign-in in order. Public config is loaded first, then comes registration and a password
 * login that has to recover from a session the server does not know. Wrong passwords follow until
 * a captcha is required, then a captcha login, and last an SMS login. Each step depends on state
 * the step before it left behind: the failed-attempt count, the cipher session and the stored
 * token.
 */
package com.example.ppim.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.result
import com.example.ppim.stubserver.StubServer
import com.example.ppim.terminal
import com.example.ppim.util.Resource
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AuthRepository against the stub server, over the app's encrypted session. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryServerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)

    @After
    fun tearDown() {
        app.close()
        server.shutdown()
    }

    @Test
    fun anAccountRegistersThenLogsInByPasswordAndBySms() = runBlocking {
        PublicConfigRepository(app.publicApi, ConfigManager(context)).ensureLoaded().getOrThrow()
        // A fresh ConfigManager reads back what ensureLoaded stored, and the stub's file domain
        // points at its own port.
        assertEquals("http://127.0.0.1:${server.port}/files", ConfigManager(context).getFileDomain())

        val registered = app.register("alice001", "Alice", "secret123", "13800000001")
        // Registration leaves the cipher configured and the account store holding the new user id
        // and token.
        assertTrue(app.cipher.isReady())
        assertEquals(registered.id, app.accounts.getCurrentUserId())
        assertEquals(registered.access_token, app.accounts.getToken())

        // A session the server does not know (as after its restart) is answered 101001; the app makes a new
        // one and sends the login again.
        app.cipher.configure("unknown", Base64.getEncoder().encodeToString(ByteArray(32)))
        val login = app.auth.login("alice001", "secret123").result()
        assertTrue(login.isSuccess)
        assertEquals(registered.id, login.id)
        // The retry replaced the configured session id, and the stored token is the one from this
        // login.
        assertNotEquals("unknown", app.cipher.snapshot()!!.sessionId)
        assertEquals(login.access_token, app.accounts.getToken())

        // The first wrong password does not yet require a captcha; after three failures it does.
        assertTrue(app.auth.login("alice001", "wrong-one").terminal() is Resource.Error)
        assertEquals(false, app.auth.checkNeedCaptcha("alice001").result())
        repeat(2) { app.auth.login("alice001", "wrong-one").terminal() }
        assertEquals(true, app.auth.checkNeedCaptcha("alice001").result())
        // Once a captcha is required, even the right password is refused without one.
        assertTrue(app.auth.login("alice001", "secret123").terminal() is Resource.Error)
        val captcha = app.auth.getImageCaptcha().result()
        assertTrue(captcha.image.startsWith("data:image/png;base64,"))
        // captchaAnswer reads the answer the stub keeps for that key, so no image has to be read.
        val answer = server.captchaAnswer(captcha.captcha_key)!!
        assertTrue(app.auth.login("alice001", "secret123", captcha.captcha_key, answer).result().isSuccess)

        // The SMS send fetches its own captcha instead of reusing the login's key; lastSmsCode
        // then returns the code the stub issued for that phone.
        val smsCaptcha = app.auth.getImageCaptcha().result()
        app.auth.sendSmsCaptcha("13800000001", smsCaptcha.captcha_key, server.captchaAnswer(smsCaptcha.captcha_key)!!, "login").result()
        val bySms = app.auth.loginWithSms("13800000001", server.lastSmsCode("13800000001")!!).result()
        assertEquals(registered.id, bySms.id)
        assertEquals(bySms.access_token, app.accounts.getToken())
    }
}

/*
 * Runs AuthViewModel's password login against a MockWebServer. The server answers the login check
 * and the login call from two mutable fields, so each test sets the replies before it acts. A real
 * AccountManager, WsManager and real repositories share one SessionCipher. Login request bodies
 * are queued for inspection, and each wait spins the main looper until the view model's state or
 * callback changes.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.BuglyDiagnosticsPreference
import com.example.ppim.util.crash.BuglyInitializer
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * The server's thread adds each POST auth/login body here. take() blocks until a body is
     * there.
     */
    private val bodies = LinkedBlockingQueue<String>()
    /** What POST auth/login answers with. */
    @Volatile private var loginData = ""
    /** What GET auth/login/check answers with. */
    @Volatile private var checkData = """{"need_captcha":false}"""
    private lateinit var accounts: AccountManager
    private lateinit var ws: WsManager
    private lateinit var vm: AuthViewModel

    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        // login/check is matched by prefix, so a query string still matches, while login must
        // match exactly. Any other path gets code 0 with null data.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.startsWith("/ppim/auth/login/check") -> ok(checkData)
                    path == "/ppim/auth/login" -> { bodies.put(request.body.readUtf8()); ok(loginData) }
                    else -> ok("null")
                }
            }
        }
        server.start()
        // Runs after start(), so the server's address is known when the backend route is pointed
        // at it.
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        val consent = PrivacyConsentManager(context)
        vm = AuthViewModel(
            AuthRepository(context, factory, accounts, ws), SecurityRepository(factory, accounts), consent,
            JPushInitializer(context, consent), BuglyInitializer(consent, accounts, BuglyDiagnosticsPreference(context)),
        )
    }

    @After
    fun tearDown() {
        // The socket manager is disconnected and its scope cancelled before the server shuts down.
        ws.disconnect()
        ws.scope.cancel()
        server.shutdown()
    }

    @Test
    fun passwordLoginSendsTheTrimmedInputSavesTheAccountAndReportsSuccess() {
        loginData = """{"status":"success","access_token":"tk","id":7,"username":"alice","nickname":"Alice"}"""
        var loggedIn = false
        // The username " alice " is sent as "alice" and the password "secret1\nignored" as
        // "secret1", as the body check below shows. So the username is trimmed and the password is
        // cut at the newline.
        vm.updateLoginField(username = " alice ", password = "secret1\nignored")

        vm.loginWithPassword { loggedIn = true }
        awaitOnMainLooper { loggedIn }

        assertTrue(bodies.take().contains(""""username":"alice","password":"secret1""""))
        // The user id 7 and the token tk come from the login reply and are saved in the account
        // manager.
        assertEquals(7, accounts.getCurrentUserId())
        assertEquals("tk", accounts.getToken())
        assertFalse(vm.loginUiState.value.isLoading)
    }

    @Test
    fun aChallengeAnswerIsKeptForTheChallengeStepAndDoesNotLogIn() {
        // A need_verification reply leaves the challenge in pendingChallengeData and saves no
        // account.
        loginData = """{"status":"need_verification","challenge_id":"c1","verify_methods":["sms"]}"""
        var loggedIn = false
        vm.updateLoginField(username = "alice", password = "secret1")

        vm.loginWithPassword { loggedIn = true }
        awaitOnMainLooper { vm.pendingChallengeData.value != null }

        assertEquals("c1", vm.pendingChallengeData.value?.challenge_id)
        assertFalse(loggedIn)
        assertNull(accounts.getCurrentUserId())
        assertFalse(vm.loginUiState.value.isLoading)
    }

    @Test
    fun aRequiredCaptchaStopsTheFirstAttemptAndTheNextOneLogsInWithTheCode() {
        // checkData stays true for both attempts; only the captcha code differs the second time.
        checkData = """{"need_captcha":true}"""
        loginData = """{"status":"success","access_token":"tk","id":7,"username":"alice","nickname":"Alice"}"""
        var loggedIn = false
        vm.updateLoginField(username = "alice", password = "secret1")
        vm.loginWithPassword { loggedIn = true }
        // The first attempt ends with needCaptcha set and loading off.
        awaitOnMainLooper { vm.loginUiState.value.needCaptcha && !vm.loginUiState.value.isLoading }

        vm.updateLoginField(captchaCode = "ab12")
        vm.loginWithPassword { loggedIn = true }
        awaitOnMainLooper { loggedIn }

        // take() returns the first queued login body, and that body carries the code. So the first
        // attempt sent no login request at all.
        assertTrue(bodies.take().contains(""""captcha_code":"ab12""""))
    }
}

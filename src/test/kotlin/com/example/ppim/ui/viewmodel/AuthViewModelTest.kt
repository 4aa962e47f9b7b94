package com.example.ppim.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.FakeAndroidKeyStore
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val bodies = LinkedBlockingQueue<String>()
    /** What POST auth/login answers with. */
    @Volatile private var loginData = ""
    private lateinit var accounts: AccountManager
    private lateinit var ws: WsManager
    private lateinit var vm: AuthViewModel

    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path.startsWith("/ppim/auth/login/check") -> ok("""{"need_captcha":false}""")
                    path == "/ppim/auth/login" -> { bodies.put(request.body.readUtf8()); ok(loginData) }
                    else -> ok("null")
                }
            }
        }
        server.start()
        context.getSharedPreferences("pp_backend_route", Context.MODE_PRIVATE).edit()
            .putString("selected_route_v2", """{"api":"http://127.0.0.1:${server.port}","ws":"ws://127.0.0.1:${server.port}"}""")
            .commit()
        BackendRouteHolder.init(context)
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
        ws.disconnect()
        ws.scope.cancel()
        server.shutdown()
    }

    /** Runs the main looper (viewModelScope's dispatcher) until the condition holds. */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    @Test
    fun passwordLoginSendsTheTrimmedInputSavesTheAccountAndReportsSuccess() {
        loginData = """{"status":"success","access_token":"tk","id":7,"username":"alice","nickname":"Alice"}"""
        var loggedIn = false
        vm.updateLoginField(username = " alice ", password = "secret1\nignored")

        vm.loginWithPassword { loggedIn = true }
        await { loggedIn }

        assertTrue(bodies.take().contains(""""username":"alice","password":"secret1""""))
        assertEquals(7, accounts.getCurrentUserId())
        assertEquals("tk", accounts.getToken())
        assertFalse(vm.loginUiState.value.isLoading)
    }

    @Test
    fun aChallengeAnswerIsKeptForTheChallengeStepAndDoesNotLogIn() {
        loginData = """{"status":"need_verification","challenge_id":"c1","verify_methods":["sms"]}"""
        var loggedIn = false
        vm.updateLoginField(username = "alice", password = "secret1")

        vm.loginWithPassword { loggedIn = true }
        await { vm.pendingChallengeData.value != null }

        assertEquals("c1", vm.pendingChallengeData.value?.challenge_id)
        assertFalse(loggedIn)
        assertNull(accounts.getCurrentUserId())
        assertFalse(vm.loginUiState.value.isLoading)
    }
}

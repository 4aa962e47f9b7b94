/*
 * Tests SettingsViewModel's trusted device list against a MockWebServer that replays canned JSON,
 * and StorageViewModel against the local storage of one saved account. setUp points the backend
 * route at the mock server, resolves it and marks it resolved before any repository is built. It
 * then signs in user 7 with a fixed token and wires the security, auth and user repositories by
 * hand. Each response is queued before the call that consumes it, and takeRequest then checks the
 * method and path the view model sent. tearDown cancels the socket and test scopes, closes the
 * databases and stops the server.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.BackendRouteResolver
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.StorageRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.BuglyDiagnosticsPreference
import com.example.ppim.util.crash.BuglyInitializer
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 设置页信任设备：列表从服务端加载，移除成功后只在本地去掉该 device_key 的条目。 */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer().apply { start() }
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var provider: DatabaseProvider
    private lateinit var accounts: AccountManager
    private lateinit var ws: WsManager
    private lateinit var vm: SettingsViewModel

    /**
     * Wraps a JSON fragment in an envelope with code 0 and msg ok; data is pasted in as raw text,
     * so ok("null") gives a null data field.
     */
    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")

    @Before
    fun setUp() {
        // Route setup comes first: resolve and markResolved finish before DynamicRetrofitFactory
        // and the repositories exist to make requests.
        pointBackendRouteAt(context, server)
        runBlocking { BackendRouteResolver.resolve(context) }
        BackendRouteHolder.markResolved()
        // Installed, and CrashManager initialised, before SessionCipher and AccountManager are
        // created.
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        // Signs in user 7 with token-7; the storage test expects the account list to be just "7",
        // marked current.
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        provider = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        val security = SecurityRepository(factory, accounts)
        val auth = AuthRepository(context, factory, accounts, ws)
        // Trusted devices never need the chat repository, so its Lazy throws if asked, turning any
        // unexpected use into a test failure.
        val users = UserRepository(
            context, factory, accounts, provider, ws,
            dagger.Lazy<ChatRepository> { error("not used by trusted devices") },
            dagger.Lazy { security }, dagger.Lazy { auth }, scope
        )
        val bugly = BuglyInitializer(PrivacyConsentManager(context), accounts, BuglyDiagnosticsPreference(context))
        vm = SettingsViewModel(security, auth, users, bugly)
    }

    @After
    fun tearDown() {
        // ws.scope belongs to WsManager and is cancelled apart from the test's own scope.
        ws.scope.cancel()
        scope.cancel()
        provider.closeAll()
        server.shutdown()
    }

    /** viewModelScope resumes on the main looper, so the looper is run until the condition holds. */
    @Test
    fun trustedDevicesLoadAndARemovalDropsOnlyThatKeyLocally() {
        // Queued before the load, so the view model's first request gets this two-item list; b has
        // null model and platform, which the load must accept.
        server.enqueue(ok("""{"items":[
            {"device_key":"a","device_model":"P","platform":"android","city":null,"trusted_at":1},
            {"device_key":"b","device_model":null,"platform":null,"city":null,"trusted_at":2}]}"""))
        vm.loadTrustedDevices()
        awaitOnMainLooper { !vm.trustedDevicesLoading.value && vm.trustedDevices.value.isNotEmpty() }
        // takeRequest returns requests in the order received, so this is the load request.
        assertEquals("/ppim/security/trusted_devices", server.takeRequest().path)

        // A success envelope with null data answers the DELETE.
        server.enqueue(ok("null"))
        var done: String? = null
        vm.removeTrustedDevice("a", onSuccess = { done = it })
        awaitOnMainLooper { done != null }

        val removal = server.takeRequest()
        assertEquals("DELETE /ppim/security/trusted_devices/a", "${removal.method} ${removal.path}")
        // No second list response is queued, so the list after removal comes from the copy held
        // locally.
        assertEquals(listOf("b"), vm.trustedDevices.value.map { it.device_key })
    }

    /** The signed-in account's storage is listed, and clearing it reports done and reloads the sizes. */
    @Test
    fun storageIsListedAndAnAccountsDataCleared() {
        // Initialised before StorageViewModel, which starts loading once constructed, as the wait
        // below shows.
        FileCacheManager.init(context)
        val storage = StorageViewModel(StorageRepository(context, provider, accounts))
        // Waits for loading to end and an overview to exist.
        awaitOnMainLooper { !storage.isLoading.value && storage.storageOverview.value != null }
        assertEquals(listOf("7"), storage.accountStorageList.value.map { it.userId })
        assertTrue(storage.accountStorageList.value.single().isCurrentAccount)

        // Clears user 7, the only saved and current account.
        storage.clearAccountData(7)
        // Waits for both the message and the end of clearing, so the message read next is final.
        awaitOnMainLooper { storage.message.value != null && !storage.isClearing.value }
        assertEquals("数据清理完成", storage.message.value)
    }
}

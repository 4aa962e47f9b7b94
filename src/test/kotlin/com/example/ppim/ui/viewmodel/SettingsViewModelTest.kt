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
import com.example.ppim.data.repository.BugReportRepository
import com.example.ppim.data.remote.PublicApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.pointBackendRouteAt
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
    private lateinit var factory: DynamicRetrofitFactory
    private lateinit var ws: WsManager
    private lateinit var vm: SettingsViewModel

    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")

    @Before
    fun setUp() {
        pointBackendRouteAt(context, server)
        runBlocking { BackendRouteResolver.resolve(context) }
        BackendRouteHolder.markResolved()
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        provider = DatabaseProvider(context, accounts)
        factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        val security = SecurityRepository(factory, accounts)
        val auth = AuthRepository(context, factory, accounts, ws)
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
        ws.scope.cancel()
        scope.cancel()
        provider.closeAll()
        server.shutdown()
    }

    /** viewModelScope resumes on the main looper, so the looper is run until the condition holds. */
    @Test
    fun trustedDevicesLoadAndARemovalDropsOnlyThatKeyLocally() {
        server.enqueue(ok("""{"items":[
            {"device_key":"a","device_model":"P","platform":"android","city":null,"trusted_at":1},
            {"device_key":"b","device_model":null,"platform":null,"city":null,"trusted_at":2}]}"""))
        vm.loadTrustedDevices()
        awaitOnMainLooper { !vm.trustedDevicesLoading.value && vm.trustedDevices.value.isNotEmpty() }
        assertEquals("/ppim/security/trusted_devices", server.takeRequest().path)

        server.enqueue(ok("null"))
        var done: String? = null
        vm.removeTrustedDevice("a", onSuccess = { done = it })
        awaitOnMainLooper { done != null }

        val removal = server.takeRequest()
        assertEquals("DELETE /ppim/security/trusted_devices/a", "${removal.method} ${removal.path}")
        assertEquals(listOf("b"), vm.trustedDevices.value.map { it.device_key })
    }

    private fun err(msg: String) = MockResponse().setBody("""{"code":1,"msg":"$msg","data":null}""")

    private fun session(token: String, current: Boolean) =
        """{"token":"$token","device_id":null,"device_model":"P","platform":"android","city":null,"ua_hash":null,
            "iat_ms":1,"last_seen_ms":2,"last_hb_ms":null,"revoked":false,"is_current":$current}"""

    private fun device(key: String) =
        """{"device_key":"$key","device_id":null,"platform":"android","device_model":"P","ua_hash":null,"city":null,
            "first_seen_at":1,"last_seen_at":2,"is_current":false,"login_count":1}"""

    /** J50: a refused password change passes the server's message on; a revoked session leaves the list; devices page by offset. */
    @Test
    fun passwordSessionsAndDevicesOfAccountSecurity() {
        server.enqueue(err("原密码错误"))
        var error: String? = null
        vm.changePassword("old", "newpass", onError = { error = it })
        awaitOnMainLooper { error != null }
        assertEquals("原密码错误", error)
        assertEquals("/ppim/user/change_password", server.takeRequest().path)

        server.enqueue(ok("[${session("t1", true)},${session("t2", false)}]"))
        vm.loadSessions()
        awaitOnMainLooper { vm.sessions.value.size == 2 }
        server.enqueue(ok("null"))
        vm.revokeSession("t2")
        awaitOnMainLooper { vm.sessions.value.map { it.token } == listOf("t1") }
        server.takeRequest()
        assertEquals("{\"token\":\"t2\"}", server.takeRequest().body.readUtf8())

        server.enqueue(ok("""{"items":[${device("a")}],"has_more":true,"next_cursor":10}"""))
        vm.loadDevices()
        awaitOnMainLooper { vm.devices.value.size == 1 && !vm.devicesLoading.value }
        server.enqueue(ok("""{"items":[${device("b")}],"has_more":false,"next_cursor":null}"""))
        vm.loadDevices(loadMore = true)
        awaitOnMainLooper { vm.devices.value.size == 2 && !vm.devicesLoading.value }
        server.takeRequest()
        assertEquals("/ppim/user/devices?limit=10&offset=10", server.takeRequest().path)
        assertEquals(false, vm.devicesHasMore.value)
    }

    /** J51 and J52: a wrong SMS code shows the server's message; a phone change runs step 1, then step 2 with its token. */
    @Test
    fun bindPhoneErrorAndTwoStepPhoneChange() {
        vm.updatePhoneBindField(phone = "13800000000", smsCode = "000000")
        server.enqueue(err("验证码错误"))
        var error: String? = null
        vm.bindPhone(onSuccess = {}, onError = { error = it })
        awaitOnMainLooper { error != null }
        assertEquals("验证码错误", vm.phoneBindState.value.error)
        assertEquals("/ppim/auth/bind_phone", server.takeRequest().path)

        vm.resetPhoneBindState()
        vm.updatePhoneBindField(smsCode = "111111")
        server.enqueue(ok("""{"change_token":"ct","expires_in":300}"""))
        vm.changePhoneStep1()
        awaitOnMainLooper { vm.phoneBindState.value.step == 2 }
        vm.updatePhoneBindField(newPhone = "13900000000", smsCode = "222222")
        server.enqueue(ok("""{"phone":"13900000000"}"""))
        var changed: String? = null
        vm.changePhoneStep2(onSuccess = { changed = it })
        awaitOnMainLooper { changed != null }
        assertEquals("13900000000", changed)
        server.takeRequest()
        server.takeRequest()
        val step2 = server.takeRequest().body.readUtf8()
        assertTrue(step2, step2.contains("ct") && step2.contains("13900000000"))
    }

    /** J53: loaded privacy settings show in the view model, and a save merges the changed option into them. */
    @Test
    fun privacySettingsLoadAndASavedOptionIsKept() {
        server.enqueue(ok("""{"find_me_method":0,"allow_group_invite_from_friends":1,"allow_multi_device_online":true}"""))
        vm.loadPrivacySettings()
        awaitOnMainLooper { vm.privacySettings.value != null && !vm.privacyLoading.value }

        server.enqueue(ok("null"))
        var saved = false
        vm.savePrivacySettings(mapOf("allow_group_invite_from_friends" to 2), onSuccess = { saved = true }, onError = {})
        awaitOnMainLooper { saved }
        server.takeRequest()
        assertEquals("{\"allow_group_invite_from_friends\":2}", server.takeRequest().body.readUtf8())
        assertEquals(2, vm.privacySettings.value!!.allow_group_invite_from_friends)

        server.enqueue(ok("""{"teen_mode":true}"""))
        vm.enableTeenMode()
        awaitOnMainLooper { vm.teenMode.value == true }
    }

    /** J54: the signed-in account's storage is listed, and clearing it reports done and reloads the sizes. */
    @Test
    fun storageIsListedAndAnAccountsDataCleared() {
        val storage = StorageViewModel(StorageRepository(context, provider, accounts))
        awaitOnMainLooper { !storage.isLoading.value && storage.storageOverview.value != null }
        assertEquals(listOf("7"), storage.accountStorageList.value.map { it.userId })
        assertTrue(storage.accountStorageList.value.single().isCurrentAccount)

        storage.clearAccountData(7)
        awaitOnMainLooper { storage.message.value != null && !storage.isClearing.value }
        assertEquals("数据清理完成", storage.message.value)
    }

    /** J56: a bug report uploads its description and logs, then is confirmed under the signed-in account. */
    @Test
    fun aBugReportIsUploadedAndConfirmed() {
        val publicApi = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create()).build()
            .create(PublicApiService::class.java)
        val report = BugReportViewModel(BugReportRepository(context, publicApi, factory, accounts, scope))
        server.enqueue(ok("""{"id":"u1","duplicate":false}"""))
        server.enqueue(ok("""{"id":"log-1"}"""))
        report.updateDescription("  crash on open  ")
        report.setAllowSendLog(true)
        report.submit()
        awaitOnMainLooper(10_000) { report.submitSuccess.value != null || report.submitError.value != null }

        assertEquals(null, report.submitError.value)
        assertEquals("log-1", report.submitSuccess.value)
        val upload = server.takeRequest()
        assertEquals("/ppim/client-log/upload", upload.path)
        assertTrue(upload.body.readUtf8().contains("crash on open"))
        assertEquals("/ppim/client-log/confirm", server.takeRequest().path)
    }
}

/*
 * Launches MainActivity under IMApplication against a fresh StubServer for each test. Before
 * launch, it installs AndroidKeyStoreStandIn and points the stored backend route at the server's
 * port, and it shuts the server down afterwards. Each test starts either with no consent, with
 * consent accepted, or with a registered account, to reach the privacy gate, login or the main
 * screen. It then checks what the screen shows.
 */
package com.example.ppim

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.ws.ClientUpgradeEvent
import com.example.ppim.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app-wide jobs from the start: MainActivity under IMApplication against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // agreeing starts the post-consent SDKs, whose threads outlive the test: it runs late
class AppStartJobsTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server = StubServer().start()
        // The route can only be pointed at the server once start has given it a port.
        pointBackendRouteAt(ApplicationProvider.getApplicationContext(), server.port)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Settling once after setup means the first screen is composed before a test reads its texts.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    @Test
    fun firstLaunchShowsThePrivacyGateAndAgreeingReachesLogin() {
        val activity = launch()
        assertTrue(activity.screenTexts().any { it.startsWith("欢迎使用") })
        activity.click("同意并继续") // disabled until the agreement box is ticked
        settle()
        // The tap on the disabled button recorded nothing, so consent is still absent.
        assertFalse(PrivacyConsentManager.isAccepted(activity))

        activity.click("未同意") // the agreement mark
        settle()
        activity.click("同意并继续")
        // the splash, then the NavHost's start: login without a saved account
        activity.awaitTexts("忘记密码？", "立即注册")
        assertTrue(PrivacyConsentManager.isAccepted(activity))
    }

    @Test
    fun rejectingThePrivacyGateEndsTheActivity() {
        val activity = launch()
        activity.click("不同意")
        settle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aClientUpgradeEventShowsTheUpgradePrompt() {
        // With consent already accepted, the gate is skipped and the activity opens on login.
        PrivacyConsentManager(ApplicationProvider.getApplicationContext<Application>()).accept()
        val activity = launch()
        activity.awaitTexts("忘记密码？") // composed, so the prompt's collector listens
        // A force upgrade naming 9.9.9 is emitted straight onto the activity's bus, and the
        // prompt's text must carry that version.
        activity.manualVersionCheckBusLazy.get().emit(ClientUpgradeEvent(ClientUpgradeEvent.TYPE_FORCE, "9.9.9"))
        settle(500)
        activity.awaitTexts("需要更新到 9.9.9")
    }

    @Test
    fun aSavedAccountStartsOnMainAndALogoutEventReturnsToLogin() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PrivacyConsentManager(app).accept()
        // The account is registered through the helper before launch, so the activity starts on
        // the main screen instead of login.
        val account = StubServerApp(app, server).run { register("alice001", "Alice", "secret123", "13800000001").also { close() } }
        val activity = launch()
        activity.awaitTexts("消息", "朋友", "我")

        // The event names the account's own id and must report true, after which the activity goes
        // back to login.
        assertTrue(activity.accountManagerLazy.get().emitLogoutEvent(reason = "登录已过期，请重新登录", expectedUserId = account.id!!))
        activity.awaitTexts("忘记密码？", "立即注册")
    }
}

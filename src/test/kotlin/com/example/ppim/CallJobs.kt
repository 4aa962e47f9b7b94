package com.example.ppim

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.agora.CallForegroundService
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.stubs.push.JPushDelivery
import com.example.ppim.stubserver.StubServer
import com.example.ppim.ui.call.IncomingCallActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * Calls from the start (a test class each, so each runs in a process of its own, as the app's static
 * state asks): Alice runs MainActivity under IMApplication against the stub server; Bob is a
 * second device in the same process, whose socket the test drives through the app's WsManager (StubServerApp).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class CallJobs {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val server = StubServer().start()
    protected lateinit var bob: StubServerApp
    protected val bobFrames = CopyOnWriteArrayList<JsonObject>()
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val callServices = ArrayList<CallForegroundService>()
    protected var aliceId = 0

    /** A second device: the same app with preferences of its own, so its account and socket stay its own. */
    private class OtherDevice(base: Application) : Application() {
        init { attachBaseContext(base) }
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("other_$name", mode)
    }

    @Before
    fun setUp() {
        // Spinners animate forever: frames run only as the looper's clock moves.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        PrivacyConsentManager(app).accept()
        bob = StubServerApp(OtherDevice(app), server)
        bob.register("bob00001", "Bob", "secret123", "13800000002")
        aliceId = StubServerApp(app, server).run { register("alice001", "Alice", "secret123", "13800000001").id!!.also { close() } }
        scope.launch { bob.ws.events.collect { bobFrames += it.json } }
        bob.ws.connect()
        runUntil("Bob's socket") { bob.ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
    }

    @After
    fun tearDown() {
        scope.cancel()
        bob.close()
        server.shutdown()
    }

    /** Runs the app, starting the call's foreground service as the system would, until [condition] holds. */
    protected fun runUntil(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A stopped service is destroyed, which takes its foreground notification down, as the system does.
            if (generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == CallForegroundService::class.java.name }) {
                callServices.onEach { it.onDestroy() }.clear()
            }
            generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == CallForegroundService::class.java.name }
                .forEach { callServices += Robolectric.buildService(CallForegroundService::class.java, it).create().startCommand(0, 1).get() }
            Thread.sleep(20)
        }
    }

    protected fun Activity.awaitTexts(vararg texts: String) = awaitScreen("${texts.toList()}") { it.containsAll(texts.toList()) }

    protected fun Activity.awaitScreen(what: String, condition: (List<String>) -> Boolean) = try {
        runUntil(what) { condition(screenTexts()) }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; on screen: ${screenTexts()}")
    }

    protected fun Activity.tap(text: String) = runUntil("$text to tap") { runCatching { click(text) }.isSuccess }

    /** MainActivity from the start with Alice's saved account, on the main tabs with its socket up. */
    protected fun launch(main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity = main.setup().get().also {
        it.awaitTexts("消息", "朋友", "我")
        runUntil("Alice's socket") { it.wsManagerLazy.get().connectionState.value == WsManager.ConnectionState.CONNECTED }
    }

    protected fun bobSends(vararg frame: Pair<String, Any?>) = check(bob.ws.send(Gson().toJson(mapOf(*frame))))

    protected fun bobAwaits(type: Int, action: String? = null): JsonObject {
        var found: JsonObject? = null
        runUntil("frame $type $action for Bob") {
            found = bobFrames.firstOrNull { it.get("type").asInt == type && (action == null || it.get("action")?.asString == action) }
            found != null
        }
        return found!!
    }

    /** Bob calls Alice; returns the server's call id from his start's ack. */
    protected fun bobCalls(callType: Int): String {
        bobFrames.clear()
        bobSends("type" to 401, "peer_id" to aliceId, "call_type" to callType, "client_call_id" to UUID.randomUUID().toString())
        return bobAwaits(409, "ringing").get("call_id").asString
    }

    /** Bob calls, Alice answers on the ringing overlay: both are connected. */
    protected fun MainActivity.answerBobsCall(callType: Int): String {
        val callId = bobCalls(callType)
        awaitTexts("Bob", "接听")
        click("接听")
        bobAwaits(409, "accepted")
        awaitTexts("挂断")
        return callId
    }

    protected fun foregroundText() = callServices.lastOrNull()?.let { shadowOf(it).lastForegroundNotification }?.extras?.getString(Notification.EXTRA_TEXT)
}

class OutgoingCallJobTest : CallJobs() {
    /** Alice calls Bob from their chat: by voice it rings, is answered, connects and is hung up; by video it is refused; the chat shows both calls. */
    @Test
    fun outgoingCallsFromAChatRingConnectAndEndAsCallMessages() {
        val conv = runBlocking { bob.factory.resolveApiService().startConversation(mapOf("peer_id" to aliceId)) }.data!!.id
        bobSends("type" to 1, "client_msg_id" to "m1", "conv_id" to conv, "conv_type" to 0, "msg_type" to 0, "content" to mapOf("text" to "有空通话吗"))
        val activity = launch()
        activity.awaitTexts("有空通话吗")
        activity.click("Bob")

        activity.tap("语音通话")
        val invite = bobAwaits(402)
        bobSends("type" to 403, "call_id" to invite.get("call_id").asString)
        activity.awaitTexts("Bob", "等待对方接听...")
        bobSends("type" to 405, "call_id" to invite.get("call_id").asString)
        activity.awaitTexts("挂断", "静音")
        // The RTC stand-in's join report starts the call's maintenance, which turns the foreground notification to the call.
        runUntil("the join") { foregroundText() == "通话中" }
        activity.click("挂断")
        bobAwaits(409, "ended")

        bobFrames.clear()
        activity.tap("视频通话")
        bobSends("type" to 406, "call_id" to bobAwaits(402).get("call_id").asString)
        runUntil("the refused call closed") { "取消" !in activity.screenTexts() }
        // The chat, opened again, shows both calls as the call messages the server wrote.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.tap("Bob")
        activity.awaitScreen("the call messages") { texts ->
            "[视频通话] 对方已拒绝" in texts && texts.any { it.startsWith("[语音通话] 通话时长 00:") }
        }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitTexts("[视频通话]") // the conversation's preview
    }
}

class IncomingCallJobTest : CallJobs() {
    /** Bob calls Alice over the socket: her overlay rings with his name; declining tells Bob, answering connects both. */
    @Test
    fun anIncomingCallOverTheSocketIsDeclinedThenAnswered() {
        val activity = launch()
        bobCalls(0)
        activity.awaitTexts("Bob", "接听", "拒绝")
        bobAwaits(404) // Alice's ringing ack
        activity.click("拒绝")
        bobAwaits(409, "rejected")
        runUntil("the overlay closed") { "接听" !in activity.screenTexts() }

        activity.answerBobsCall(0)
    }
}

class PushedCallJobTest : CallJobs() {
    /** With Alice's app in the background (its socket open), Bob's call reaches her device by push; its notification opens IncomingCallActivity, whose answer joins the call in MainActivity; once it ends no call notification is left. */
    @Test
    fun anIncomingCallByPushIsAnsweredFromItsNotification() {
        val pushes = CopyOnWriteArrayList<Pair<String, String>>()
        server.onPush { id, extras -> pushes += id to extras; JPushDelivery.deliver(app, id, extras) }
        (app as IMApplication).startPostConsentServices()
        runUntil("Alice's push registration") { aliceId in server.pushRecipients() }
        val opened = Robolectric.buildActivity(MainActivity::class.java)
        launch(opened)
        opened.pause().stop() // the user leaves the app
        runUntil("the app's background report (112)") { server.isOnline(aliceId) && !server.inForeground(aliceId) }
        bobCalls(1)
        var incoming: Notification? = null
        runUntil("the incoming call's notification") {
            incoming = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it.fullScreenIntent != null }
            incoming != null
        }
        bobAwaits(404)
        val ringing = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(incoming!!.fullScreenIntent).savedIntent).setup()
        val screen = ringing.get()
        screen.awaitTexts("Bob", "接听")
        screen.click("接听")
        bobAwaits(409, "accepted")
        var main: Intent? = null
        runUntil("the hand-off to MainActivity") {
            main = generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }
            main != null
        }
        val call = opened.newIntent(main).restart().resume().get() // the app's MainActivity, back on top
        call.awaitTexts("挂断", "关闭视频")
        bobFrames.clear()
        call.click("挂断")
        bobAwaits(409, "ended")
        runUntil("no call notification left") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.category == Notification.CATEGORY_CALL }
        }

        // A late copy of a cancelled call's push leaves Bob's next call ringing and answerable.
        ringing.pause().stop()
        opened.pause().stop()
        runUntil("the app's background report") { !server.inForeground(aliceId) }
        pushes.clear()
        bobSends("type" to 407, "call_id" to bobCalls(1))
        runUntil("the cancelled call's notification gone") {
            pushes.size >= 2 && shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.none { it.category == Notification.CATEGORY_CALL }
        }
        bobCalls(1)
        runUntil("the next call's notification") {
            incoming = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it.fullScreenIntent != null }
            incoming != null
        }
        JPushDelivery.deliver(app, pushes[0].first, pushes[0].second)
        val next = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(incoming!!.fullScreenIntent).savedIntent).setup().get()
        next.awaitTexts("Bob", "接听")
        next.click("接听")
        bobAwaits(409, "accepted")
    }
}

class OngoingCallJobTest : CallJobs() {
    /** In a connected video call Alice mutes, turns to the earpiece, turns her camera off and switches it; the call runs in its foreground service and goes on when minimised. */
    @Test
    fun theOngoingCallsControls() {
        val activity = launch()
        val callId = activity.answerBobsCall(1)
        activity.click("静音")
        activity.click("扬声器")
        activity.click("关闭视频")
        activity.click("切换镜头")
        activity.awaitTexts("已静音", "听筒", "开启视频")
        runUntil("the call's foreground notification") { foregroundText() == "通话中" }

        activity.onBackPressedDispatcher.onBackPressed()
        bobFrames.clear()
        bobSends("type" to 408, "call_id" to callId)
        bobAwaits(409, "ended")
        runUntil("the call closed") { "挂断" !in activity.screenTexts() }
    }
}

class CallRecoveryJobTest : CallJobs() {
    /** Alice's socket drops while Bob hangs up, and on reconnecting her call is closed from the server's state; forced offline in a new call, she is back in it once signed in again. */
    @Test
    fun aCallIsRecoveredAfterAReconnectAndEndedByAForceOffline() {
        val activity = launch()
        val callId = activity.answerBobsCall(0)
        val ws = activity.wsManagerLazy.get()
        ws.disconnect()
        bobFrames.clear()
        bobSends("type" to 408, "call_id" to callId)
        bobAwaits(409, "ended")
        ws.connect()
        runUntil("the restored state") { "挂断" !in activity.screenTexts() }

        // Forced offline mid-call (her socket closes with it), she is back at sign-in; signed in again, she is back in
        // the call the server still holds.
        val held = activity.answerBobsCall(0)
        activity.accountManagerLazy.get().emitLogoutEvent(expectedUserId = aliceId)
        activity.awaitTexts("忘记密码？")
        settle() // the app rebuilds its graph after a logout, with a login screen of its own
        activity.type("用户名或手机号", "alice001")
        activity.type("密码", "secret123")
        activity.click("未同意") // the agreement
        activity.click("登录")
        activity.awaitTexts("挂断")
        bobFrames.clear()
        activity.click("挂断")
        bobAwaits(409, "ended").also { check(it.get("call_id").asString == held) }
    }
}

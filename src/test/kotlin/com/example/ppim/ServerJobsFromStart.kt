package com.example.ppim

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.dto.SecurityQuestionItemDto
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.dto.DynamicPostPublishMedia
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.PublicConfigRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.handleFriendRequest
import com.example.ppim.data.repository.sendFriendRequest
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs from the start (MainActivity under IMApplication against the stub server), each class in a JVM of its own
 * (the app's singletons outlive a test). Alice is the app's user; Bob and Carol run the app's stack on storage of
 * their own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
abstract class ServerJobsFromStart {
    protected val context: Application = ApplicationProvider.getApplicationContext()
    protected val server = StubServer().start()
    private val others = mutableListOf<StubServerApp>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    protected val toasts = toastsShown(scope)

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        PrivacyConsentManager(context).accept()
    }

    @After
    fun tearDown() {
        scope.cancel()
        others.forEach { it.close() }
        server.shutdown()
    }

    /** Alice signed up on this device, the app's saved account; her id. */
    protected fun alice(): Int = StubServerApp(context, server).run { register("alice001", "Alice", "secret123", ALICE_PHONE).also { close() } }.id!!

    protected fun other(username: String, nickname: String, phone: String) =
        StubServerApp(context, server, otherDevice(context, username)).also { others += it }.apply { register(username, nickname, "secret123", phone) }

    protected fun StubServerApp.friends() = FriendRepository(factory, DatabaseProvider(context, accounts), accounts)

    protected fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    protected companion object {
        const val ALICE_PHONE = "13800000001"
    }
}

/** A friend request received and one sent, each accepted, without a new login. */
class FriendRequestsFromStartTest : ServerJobsFromStart() {
    @Test
    fun aRequestReceivedIsCountedAndAcceptedAndOneSentIsAcceptedElsewhereAndBothFriendsListed() {
        val alice = alice()
        val bob = other("bob00001", "Bob", "13800000002")
        val carol = other("carol001", "Carol", "13800000003")
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        activity.awaitTexts("消息", "朋友", "我")
        activity.click("朋友")
        activity.awaitTexts("我的群聊", "暂无好友")
        runBlocking { bob.friends().sendFriendRequest(alice, "我是Bob").result() }
        activity.awaitTexts("新的朋友", "1")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        activity.awaitScreen { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Bob" && it.extras.getCharSequence(Notification.EXTRA_TEXT) == "我是Bob" } }
        activity.click("新的朋友")
        activity.awaitTexts("Bob", "我是Bob")
        activity.click("同意")
        awaitOnMainLooper(20_000) { "已添加为好友" in toasts }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitTexts("我的群聊", "Bob") // the contacts
        assertFalse(activity.screenTexts().contains("1"))
        // "… accepted your request" is for the one who asked, not for Alice, who accepted
        assertFalse(notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "好友申请" })

        activity.click("Add")
        activity.awaitTexts("搜索")
        activity.type("输入用户名或手机号", "carol001")
        activity.click("搜索")
        activity.awaitTexts("Carol")
        activity.click("Carol")
        activity.awaitTexts("性别", "添加好友") // Carol's profile
        activity.click("添加好友")
        activity.awaitTexts("确定")
        activity.type("验证消息", "我是Alice")
        activity.click("确定")
        awaitOnMainLooper(20_000) { "好友申请已发送" in toasts }
        runBlocking { carol.friends().run { handleFriendRequest(getFriendRequests().result().received.single().id, true).result() } }
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitTexts("用户名: carol001") // the search
        activity.onBackPressedDispatcher.onBackPressed()
        activity.awaitTexts("我的群聊", "Bob", "Carol")
    }
}

/** The contacts' letter index, tapped once a search has moved the letter groups' rows, scrolls to the letter's header. */
@Config(qualifiers = "w411dp-h640dp")
class ContactsLetterIndexFromStartTest : ServerJobsFromStart() {
    @Test
    fun aLetterTappedWhileSearchingScrollsToItsHeader() {
        val aliceApp = StubServerApp(context, server)
        val alice = aliceApp.register("alice001", "Alice", "secret123", ALICE_PHONE).id!!
        listOf("Amy", "Bob1", "Bob2", "Bob3", "Bob4", "Bob5", "Bob6").forEachIndexed { i, name ->
            runBlocking { other("user000$i", name, "1380000001$i").friends().sendFriendRequest(alice, "hi").result() }
        }
        runBlocking { aliceApp.friends().run { getFriendRequests().result().received.forEach { handleFriendRequest(it.id, true).result() } } }
        aliceApp.close()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        activity.awaitTexts("消息", "朋友", "我")
        activity.openTab("朋友", "我的群聊", "Amy")
        fun letterNodes(letter: String) = activity.semanticsNodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == letter } }
        fun tapIndex(letter: String) { // a finger's down and up on the index bar's letter (the rightmost of the letter's texts)
            val at = letterNodes(letter).maxBy { it.boundsInWindow.left }.boundsInWindow.center
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at.x, at.y, 0).also { activity.window.decorView.dispatchTouchEvent(it) }.recycle()
                settle(200)
            }
        }
        tapIndex("A")
        activity.type("搜索联系人", "user") // every friend's username: the same letters, without the three entries above them
        activity.awaitTexts("user")
        tapIndex("B")
        // B's header (the one "B" as wide as the list) at the top of the list, within its own height (its text's padding)
        activity.awaitScreen {
            val header = letterNodes("B").firstOrNull { it.boundsInWindow.width > activity.window.decorView.width / 2 } ?: return@awaitScreen false
            val list = generateSequence(header) { it.parent }.first { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
            header.boundsInWindow.top - list.boundsInWindow.top in 0f..header.boundsInWindow.height
        }
    }
}

/** The challenge of a login on an untrusted device, by SMS (not trusting the device), then, signed out, by the security question. */
class LoginChallengeFromStartTest : ServerJobsFromStart() {
    @Test
    fun aLoginOnAnUntrustedDevicePassesTheChallengeBySmsThenByQuestion() {
        other("alice001", "Alice", ALICE_PHONE).run {
            runBlocking {
                SecurityRepository(factory, accounts).setupSecurityQuestions(
                    SetupSecurityQuestionsRequest(password = "secret123", questions = listOf(SecurityQuestionItemDto("宠物的名字", "Momo")))
                ).result()
                SecurityRepository(factory, accounts).removeAllTrustedDevices().result()
            }
        }
        val activity = launch()
        fun login() {
            activity.awaitTexts("忘记密码？")
            activity.type("用户名或手机号", "alice001")
            activity.type("密码", "secret123")
            activity.click("未同意") // the agreement
            activity.click("登录")
            activity.awaitTexts("检测到异常登录，需要验证身份")
        }
        login()
        activity.click("获取验证码")
        activity.awaitTexts("图形验证码")
        activity.type("请输入图中字符", server.lastCaptchaAnswer()!!)
        activity.click("确定")
        // the SMS step's field (the captcha image is described so too), with the captcha's dialog closed
        activity.awaitScreen { "验证码" in activity.screenTexts() && "图形验证码" !in activity.screenTexts() }
        activity.type("验证码", server.lastSmsCode(ALICE_PHONE)!!)
        activity.clickFirstToggle() // 信任此设备: not this time
        activity.click("完成验证")
        activity.awaitTexts("消息", "朋友", "我")

        activity.accountManagerLazy.get().emitLogoutEvent(reason = "已退出登录", expectedUserId = activity.accountManagerLazy.get().getUserId()!!)
        login()
        activity.click("密保验证")
        activity.awaitTexts("宠物的名字")
        val question = activity.semanticsNodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.RadioButton }
        checkNotNull(question.config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
        activity.awaitTexts("答案")
        activity.type("答案", "momo")
        activity.click("完成验证")
        activity.awaitTexts("消息", "朋友", "我")
    }
}

/** A newer build published at the start offers the upgrade; a higher minimum published later forces it on the socket. */
class UpgradePromptFromStartTest : ServerJobsFromStart() {
    @Test
    fun aNewerBuildOffersTheUpgradeAndAHigherMinimumForcesIt() {
        val alice = alice()
        server.publishBuilds(latest = 10014, min = 10000)
        val activity = launch()
        activity.awaitTexts("发现新版本 1.0.14")
        activity.click("稍后再说")
        awaitOnMainLooper(20_000) { server.isOnline(alice) }
        server.publishBuilds(latest = 10015, min = 10014)
        activity.awaitTexts("需要更新到 1.0.15")
    }
}

/** A friend's profile shows the row of their latest posts, which opens their posts. */
class UserPostsFromStartTest : ServerJobsFromStart() {
    @Test
    fun aFriendsProfileShowsTheirPostsRowWhichOpensTheirPosts() {
        val bob = other("bob00001", "Bob", "13800000002")
        val aliceApp = StubServerApp(context, server)
        val alice = aliceApp.register("alice001", "Alice", "secret123", ALICE_PHONE).id!!
        runBlocking {
            bob.friends().sendFriendRequest(alice, "hi").result()
            aliceApp.friends().run { handleFriendRequest(getFriendRequests().result().received.single().id, true).result() }
            PublicConfigRepository(bob.publicApi, ConfigManager(context)).ensureLoaded().getOrThrow()
            val photo = File(context.cacheDir, "sea.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
            val files = FileRepository(bob.factory, OssUploader(context), bob.accounts, ConfigManager(context), context)
            val id = files.uploadFilesBatch(listOf(FileRepository.UploadTask(photo, "posts", "image/png", "sea.png"))).result().single()!!.id
            DynamicPostRepository(bob.factory).publish(0L, "海边", "", listOf(DynamicPostPublishMedia("image", id.toString())), 0, emptyList(), emptyList())
        }
        aliceApp.close()
        // Agreed to on an earlier run: the services the app starts once it has consent (its file cache among them)
        (context as IMApplication).startPostConsentServices()
        val activity = launch()
        activity.awaitTexts("消息", "朋友", "我")
        activity.openTab("朋友", "我的群聊", "Bob")
        activity.click("Bob")
        activity.awaitTexts("性别", "动态")
        activity.click("动态")
        activity.awaitTexts("Bob的动态", "海边")
    }
}

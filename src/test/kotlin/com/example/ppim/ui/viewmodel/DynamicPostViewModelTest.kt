package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.DynamicPostRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DynamicPostViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /** Path (with query) to response body; "like" and "unlike" answer by their own entries. */
    private val answers = mutableMapOf<String, String>()
    private val paths = LinkedBlockingQueue<String>()
    private lateinit var ws: WsManager
    private lateinit var chat: ChatRepository
    private lateinit var vm: DynamicPostViewModel

    private fun card(id: String) =
        """{"id":"$id","user_id":8,"title":"t$id","cover":{"type":"image","storage_key":"k$id"},"like_count":0,"version":1}"""

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                paths.put(path)
                val body = answers[path.substringAfter("/ppim/")] ?: """{"code":0,"msg":"ok","data":null}"""
                return MockResponse().setBody(body)
            }
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        val accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        val db = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        chat = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
        vm = DynamicPostViewModel(
            context, DynamicPostRepository(factory), chat, ws,
            FileRepository(factory, OssUploader(context), accounts, ConfigManager(context), context),
            FriendRepository(factory, db, accounts), ConfigManager(context), accounts,
        )
    }

    @After
    fun tearDown() {
        ws.scope.cancel()
        chat.scope.cancel()
        server.shutdown()
    }

    @Test
    fun theFriendsFeedLoadsItsFirstPageAndAppendsTheNextFromTheCursor() {
        answers["dynamic-posts/feed?limit=20"] = """{"code":0,"msg":"ok","data":{"items":[${card("a")}],"next_cursor":"c1","has_more":true}}"""
        answers["dynamic-posts/feed?cursor=c1&limit=20"] = """{"code":0,"msg":"ok","data":{"items":[${card("b")}],"has_more":false}}"""

        vm.refresh(DynamicPostFeedTab.FRIENDS)
        awaitOnMainLooper { vm.friendsFeed.value.initialized }
        assertEquals(listOf("a"), vm.friendsFeed.value.items.map { it.id })
        assertFalse(vm.friendsFeed.value.refreshing)

        vm.loadMore(DynamicPostFeedTab.FRIENDS)
        awaitOnMainLooper { !vm.friendsFeed.value.loadingMore && vm.friendsFeed.value.items.size == 2 }
        assertEquals(listOf("a", "b"), vm.friendsFeed.value.items.map { it.id })
        assertFalse(vm.friendsFeed.value.hasMore)
    }

    @Test
    fun aLikeShowsAtOnceAndARefusedUnlikeIsRolledBack() {
        answers["dynamic-posts/detail?dynamic_post_id=p1"] =
            """{"code":0,"msg":"ok","data":{"id":"p1","user_id":8,"user_name":"n8","title":"","content":"","media":[],
               "likes":[],"comments":[],"like_count":1,"liked":false,"version":1}}"""
        answers["dynamic-posts/like"] = """{"code":0,"msg":"ok","data":{"liked":true}}"""
        answers["dynamic-posts/unlike"] = """{"code":1,"msg":"操作太频繁","data":null}"""
        vm.loadDetail("p1")
        awaitOnMainLooper { vm.detail.value.item != null && !vm.detail.value.commentsLoading }

        vm.toggleLike()
        assertTrue(vm.detail.value.item!!.liked)
        assertEquals(2, vm.detail.value.item!!.like_count)
        awaitOnMainLooper { !vm.likeMutating.value }
        assertTrue(vm.detail.value.item!!.liked)

        vm.toggleLike()
        assertFalse(vm.detail.value.item!!.liked)
        awaitOnMainLooper { !vm.likeMutating.value }
        assertTrue(vm.detail.value.item!!.liked)
        assertEquals(2, vm.detail.value.item!!.like_count)
        assertEquals("操作太频繁", vm.message.value)
    }
}

package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.FakeAndroidKeyStore
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The friend/profile tests' graph, built by hand as the other view model tests do: account 7 signed in,
 * repositories over a MockWebServer whose answers are set per path ("METHOD /ppim/path", query left off);
 * a path with no answer gets code 0 and null data. Each request is kept as "METHOD path body".
 */
class FriendsTestGraph {
    val context: Application = ApplicationProvider.getApplicationContext()
    val server = MockWebServer()
    val answers = ConcurrentHashMap<String, String>()
    val requests = LinkedBlockingQueue<String>()
    val accounts: AccountManager
    val db: DatabaseProvider
    val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
    val ws: WsManager
    val chat: ChatRepository
    val friends: FriendRepository

    init {
        FakeAndroidKeyStore.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val key = "${request.method} ${request.path.orEmpty().substringBefore('?')}"
                requests.put("${request.method} ${request.path} ${request.body.readUtf8()}")
                return if (request.method == "PUT") MockResponse().setHeader("ETag", "\"e\"")
                else MockResponse().setBody(answers[key] ?: """{"code":0,"msg":"ok","data":null}""")
            }
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        db = DatabaseProvider(context, accounts)
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        chat = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
        friends = FriendRepository(factory, db, accounts)
    }

    /** Sets the answer for "METHOD /ppim/path" to code 0 with [data] (JSON), or to [code] with a message. */
    fun answer(route: String, data: String = "null", code: Int = 0) {
        answers[route] = """{"code":$code,"msg":"m$code","data":$data}"""
    }

    /** The next request kept for [route] ("METHOD /ppim/path"), skipping others. */
    fun take(route: String): String {
        while (true) {
            val r = requests.poll(5, java.util.concurrent.TimeUnit.SECONDS) ?: throw AssertionError("no $route")
            if (r.startsWith("$route ") || r.startsWith("$route?")) return r
        }
    }

    fun close() {
        ws.scope.cancel()
        chat.scope.cancel()
        db.closeAll()
        server.shutdown()
    }
}

package com.example.ppim

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.stubserver.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Two accounts on a stub server for the screens' jobs from the start: Alice (registered first), whom the app starts
 * signed in as, and Bob (registered last).
 * Each job's test is a class of its own (a JVM each: the app's singletons outlive a test).
 */
class AliceAndBob {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val alice = app.register("alice001", "Alice", "secret123", "13800000001")
    private val bob = app.register("bob00001", "Bob", "secret123", "13800000002")

    init {
        ShadowChoreographer.setPaused(true) // popups (DropdownMenu) would run frames forever under idleFor
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        PrivacyConsentManager(context).accept()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // as the user allowed
    }

    fun close() {
        server.shutdown()
    }

    fun api() = app.factory.getApiService(BackendRouteHolder.apiBaseUrl)

    /** Bob asks, Alice accepts: they are friends. */
    fun befriend() = runBlocking {
        api().sendFriendRequest(mapOf("user_id" to alice.id!!, "message" to "hi"))
        app.accounts.switchAccount(alice.id!!)
        api().handleFriendRequest(mapOf("request_id" to api().getFriendRequests().data!!.received.single().id, "agree" to true))
    }

    /** Alice creates a group of her own. */
    fun aliceCreatesGroup(name: String) = runBlocking { app.accounts.switchAccount(alice.id!!); api().createGroup(mapOf("name" to name)) }

    /** The app started with Alice's saved account, on the main screen. */
    fun launch(): MainActivity {
        app.accounts.switchAccount(alice.id!!)
        app.close()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.awaitTexts("消息", "朋友", "我") }
    }
}

package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.repository.DefaultProfileRepository
import com.example.ppim.data.repository.FriendRepository
import com.example.ppim.data.repository.handleFriendRequest
import com.example.ppim.data.repository.sendFriendRequest
import com.example.ppim.result
import com.example.ppim.stubserver.StubServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * The friend/profile tests' graph on the stub server, built by hand as the other tests do: Bob registers first,
 * then Alice, who stays signed in; [asBob]/[asAlice] switch the current account.
 */
class FriendsTestGraph {
    val context: Application = ApplicationProvider.getApplicationContext()
    val server = StubServer().start()
    val app = StubServerApp(context, server)
    val accounts = app.accounts
    val factory = app.factory
    val ws = app.ws
    val bob = app.register("bob00001", "Bob", "secret123", "13800000002").id!!
    val alice = app.register("alice001", "Alice", "secret123", "13800000001").id!!
    val db = DatabaseProvider(context, accounts)
    val chat = app.chatRepository(db)
    val friends = FriendRepository(factory, db, accounts)
    val profiles = DefaultProfileRepository(factory)

    /** A callback's error, kept to fail the test on its own thread (a throw inside viewModelScope would end the run). */
    @Volatile var error: String? = null
    val onError: (String) -> Unit = { error = it }

    /** awaitOnMainLooper, failing at once with a reported error. */
    fun await(timeoutMs: Long = 5_000, condition: () -> Boolean) = awaitOnMainLooper(timeoutMs) {
        error?.let { throw AssertionError(it) }
        condition()
    }

    fun asBob() = check(accounts.switchAccount(bob))
    fun asAlice() = check(accounts.switchAccount(alice))

    /** Alice asks Bob, Bob accepts; Alice is signed in again afterwards. */
    fun befriend() = runBlocking {
        friends.sendFriendRequest(bob, "hi").result()
        asBob()
        val request = friends.getFriendRequests().result().received.single()
        friends.handleFriendRequest(request.id, true).result()
        asAlice()
    }

    fun close() {
        chat.scope.cancel()
        db.closeAll()
        app.close()
        server.shutdown()
    }
}

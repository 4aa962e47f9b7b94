/*
 * Drives FriendViewModel and UserProfileViewModel against the stub server with the two accounts
 * registered by FriendsTestGraph, and checks some results directly through the friend repository.
 * Each test builds a new view model from the shared graph g after any account switch, since asBob
 * and asAlice change the account that later calls act as. Asynchronous results are observed by
 * waiting on the view model's StateFlow values or on flags set in callbacks. tearDown closes the
 * graph after every test.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add friend, new friends and blacklist through FriendViewModel on the stub server, two accounts. */
@RunWith(RobolectricTestRunner::class)
class FriendViewModelTest {
    private val g = FriendsTestGraph()

    @After
    fun tearDown() = g.close()

    /**
     * A new FriendViewModel over the graph's repositories on each call, with a fresh ConfigManager
     * from the app context.
     */
    private fun vm() = FriendViewModel(g.friends, g.chat, ConfigManager(g.context), g.accounts)

    @Test
    fun aliceFindsBobByPhoneAndAsksWithAMessage() {
        val vm = vm()
        // Searches by the phone number FriendsTestGraph registered for Bob.
        vm.searchUser("13800000002")
        g.await { vm.searchResults.value.isNotEmpty() }
        // single() fails if the search found more than one user; a profile opened from search
        // carries origin SEARCH and NOT_FRIEND.
        val request = vm.createSearchProfileRequest(vm.searchResults.value.single())!!
        assertEquals(listOf(g.bob, ProfileOrigin.SEARCH, RelationshipState.NOT_FRIEND), listOf(request.userId, request.origin, request.relationship))

        var sent = false
        vm.sendFriendRequest(g.bob, "我是Alice", onSuccess = { sent = true })
        g.await { sent }
        vm.loadFriendRequests()
        // Waits for the reload to fill the sent list; status 0 is the request before Bob answers,
        // and the next test shows it turns to 1 once he agrees.
        g.await { vm.friendRequests.value?.sent?.isNotEmpty() == true }
        val mine = vm.friendRequests.value!!.sent.single()
        assertEquals(listOf<Any?>(g.bob, "我是Alice", 0), listOf(mine.receiver_id, mine.message, mine.status))
    }

    @Test
    fun bobAcceptsAndAliceSeesTheNewFriend() {
        var sent = false
        vm().sendFriendRequest(g.bob, "hi", onSuccess = { sent = true })
        g.await { sent }

        // From here the repository calls act as Bob, so the request shows in his received list.
        g.asBob()
        val bobs = vm()
        bobs.loadFriendRequests()
        g.await { bobs.friendRequests.value?.received?.isNotEmpty() == true }
        val received = bobs.friendRequests.value!!.received.single()
        assertEquals(g.alice to "hi", received.peer.id to received.message)
        bobs.handleFriendRequest(received.id, agree = true)
        // Waits for the received entry to show status 1, the value the request takes after agree =
        // true.
        g.await { bobs.friendRequests.value?.received?.single()?.status == 1 }

        g.asAlice()
        val alices = vm()
        alices.loadFriendRequests()
        g.await { alices.friendRequests.value?.sent?.singleOrNull()?.status == 1 }
        // Back as Alice, the friend list is fetched straight from the repository and holds only
        // Bob.
        assertEquals(listOf(g.bob), runBlocking { g.friends.fetchFriendList() }.data!!.map { it.id })
    }

    @Test
    fun aBlockFromTheProfileListsBobUntilUnblocked() {
        // befriend ends with Alice signed in again, so the profile and view model below act as
        // her.
        g.befriend()
        // The SavedStateHandle supplies the keys UserProfileViewModel is given; requestId r1 and
        // origin friend are not checked here.
        val profile = UserProfileViewModel(
            SavedStateHandle(mapOf("ownerAccountId" to g.alice, "userId" to g.bob, "requestId" to "r1", "origin" to "friend")),
            g.profiles, g.friends, g.chat, g.accounts, ConfigManager(g.context)
        )
        var blocked = false
        // g.onError stores any error, so the next await fails with that message instead of waiting
        // on.
        profile.blockFriend(g.bob, onSuccess = { blocked = true }, onError = g.onError)
        g.await { blocked }

        val vm = vm()
        vm.loadBlocks()
        g.await { vm.blocks.value.isNotEmpty() }
        assertEquals("Bob", vm.blocks.value.single().nickname)
        vm.unblockFriend(g.bob)
        // Waits for both the empty list and the end of loading, so the check below runs after the
        // unblock completed.
        g.await { vm.blocks.value.isEmpty() && !vm.blocksLoading.value }
        // Unblocking leaves the friendship in place: Bob is still Alice's only friend.
        assertEquals(listOf(g.bob), runBlocking { g.friends.fetchFriendList() }.data!!.map { it.id })
    }
}

/*
 * Builds UserProfileViewModel from a SavedStateHandle holding the owner account, the viewed user,
 * a request id and an origin, calls initialize(null), then polls uiState until it leaves the
 * loading state. One test takes a friend's profile through a remark, a chat and a deletion, and
 * waits on a state change or a callback after each step. The other test checks both refusals.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.domain.profile.ProfileUiState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's profile through UserProfileViewModel on the stub server, Alice viewing Bob. */
@RunWith(RobolectricTestRunner::class)
class UserProfileViewModelTest {
    private val g = FriendsTestGraph()

    @After
    fun tearDown() = g.close()

    /**
     * The owner defaults to g.alice and the viewed user is always g.bob. The second test passes
     * g.bob as owner to get the refused state.
     */
    private fun vm(owner: Int = g.alice) = UserProfileViewModel(
        SavedStateHandle(mapOf("ownerAccountId" to owner, "userId" to g.bob, "requestId" to "r1", "origin" to "friend")),
        g.profiles, g.friends, g.chat, g.accounts, ConfigManager(g.context)
    ).apply { initialize(null) }

    /**
     * Gives null for every state other than Content, so the await loops below can poll it.
     */
    private fun content(vm: UserProfileViewModel) = vm.uiState.value as? ProfileUiState.Content

    @Test
    fun aFriendsProfileTakesARemarkStartsAChatAndDeletes() {
        // This must run before vm() so the first load already sees Bob as a friend. The second
        // test skips it, which leaves Bob a stranger.
        g.befriend()
        val vm = vm()
        g.await { content(vm) != null }
        val shown = content(vm)!!
        assertEquals(listOf("Bob", "bob00001"), listOf(shown.profile.displayName, shown.profile.username))
        assertTrue(shown.profile.online != null && shown.capabilities.canStartChat && shown.capabilities.canEditRemark && shown.capabilities.canBlock)

        vm.setFriendRemark(g.bob, "老B", onSuccess = {}, onError = g.onError)
        // The remark replaces the shown display name, so waiting for it proves the state was
        // refreshed after the call.
        g.await { content(vm)?.profile?.displayName == "老B" }

        var opened: Pair<Int, Int>? = null
        vm.startChat(g.bob, onNavigate = { c, t -> opened = c to t }, onError = g.onError)
        g.await { opened != null }
        // The callback must give a positive first value and 0 as the second.
        assertTrue("$opened", opened!!.first > 0 && opened!!.second == 0)

        var deleted = false
        vm.deleteFriend(g.bob, onSuccess = { deleted = true }, onError = g.onError)
        g.await { deleted }
        // fetchFriendList suspends, hence runBlocking. An empty list shows the deletion reached
        // the data layer, not only the callback.
        assertEquals(emptyList<Int>(), runBlocking { g.friends.fetchFriendList() }.data!!.map { it.id })
    }

    /** Opened under another account: refused at once, no retry; a stranger opened as a friend: not found. */
    @Test
    fun theWrongAccountOrAStrangerGetsNoProfile() {
        // This is read with no await: the refusal is already in uiState when initialize returns.
        assertEquals(ProfileUiState.Error("账号已切换，请重新进入资料页", canRetry = false), vm(owner = g.bob).uiState.value)
        val stranger = vm()
        g.await { stranger.uiState.value !is ProfileUiState.Initializing }
        assertTrue("${stranger.uiState.value}", stranger.uiState.value is ProfileUiState.NotFound)
    }
}

package com.example.ppim.ui.viewmodel

import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Add friend (J28), new friends (J31) and blacklist (J32) through FriendViewModel and FriendRepository. */
@RunWith(RobolectricTestRunner::class)
class FriendViewModelTest {
    private val g = FriendsTestGraph()
    private val vm = FriendViewModel(g.friends, g.chat, ConfigManager(g.context), g.accounts)

    @After
    fun tearDown() = g.close()

    private fun request(id: Int, status: Int, peer: Int) =
        """{"id":$id,"sender_id":$peer,"receiver_id":7,"message":"hi","status":$status,"created_at":1,"updated_at":1,
            "peer":{"id":$peer,"username":"u$peer","nickname":null,"sex":null,"description":null,"avatar_storage_key":null}}"""

    @Test
    fun searchFindsAStrangerAndTheRequestCarriesItsMessage() {
        g.answer("POST /ppim/user/search", """{"id":8,"username":"u8","profile_contract_version":2,"is_self":false,"is_friend":false,"is_blocked":false}""")
        vm.searchUser("13800000008")
        awaitOnMainLooper { vm.searchResults.value.isNotEmpty() }
        assertTrue(g.take("POST /ppim/user/search").contains("\"keyword\":\"13800000008\""))
        val request = vm.createSearchProfileRequest(vm.searchResults.value.single())!!
        assertEquals(ProfileOrigin.SEARCH to RelationshipState.NOT_FRIEND, request.origin to request.relationship)

        var sent: String? = null
        vm.sendFriendRequest(8, "我是n7", onSuccess = { sent = it })
        awaitOnMainLooper { sent != null }
        val body = g.take("POST /ppim/friendship/request")
        assertTrue(body, body.contains("\"user_id\":8") && body.contains("\"message\":\"我是n7\""))
    }

    @Test
    fun acceptingAReceivedRequestPostsTheAnswerAndReloadsTheList() {
        g.answer("GET /ppim/friendship/requests/list", """{"sent":[],"received":[${request(5, 0, 8)}]}""")
        vm.loadFriendRequests()
        awaitOnMainLooper { vm.friendRequests.value?.received?.size == 1 }

        g.answer("GET /ppim/friendship/requests/list", """{"sent":[],"received":[${request(5, 1, 8)}]}""")
        var done = false
        vm.handleFriendRequest(5, agree = true, onSuccess = { done = true })
        awaitOnMainLooper { done && vm.friendRequests.value?.received?.single()?.status == 1 }
        assertTrue(g.take("POST /ppim/friendship/request/handle").contains("\"agree\":true"))
    }

    /** A further page is appended after the loaded ids (repeats dropped); the other side keeps its list and flag. */
    @Test
    fun loadingMoreReceivedAppendsByCursorAndLeavesSentAlone() {
        g.answer("GET /ppim/friendship/requests/list",
            """{"sent":[${request(3, 0, 9)}],"received":[${request(9, 0, 8)},${request(7, 0, 10)}],"sent_has_more":true,"received_has_more":true}""")
        vm.loadFriendRequests()
        awaitOnMainLooper { vm.friendRequests.value != null && !vm.requestsLoading.value }
        g.answer("GET /ppim/friendship/requests/list",
            """{"sent":[${request(1, 0, 11)}],"received":[${request(7, 0, 10)},${request(5, 0, 12)}],"sent_has_more":false,"received_has_more":false}""")
        vm.loadMoreFriendRequests(received = true)
        awaitOnMainLooper { vm.friendRequests.value?.received_has_more == false }

        val state = vm.friendRequests.value!!
        assertEquals(listOf(9, 7, 5), state.received.map { it.id })
        assertEquals(listOf(3) to true, state.sent.map { it.id } to state.sent_has_more)
        assertTrue(g.requests.toList().last().contains("received_before_id=7"))
    }

    @Test
    fun unblockingReloadsTheBlacklist() {
        g.answer("GET /ppim/friendship/blocks", """[{"id":8,"username":"u8","nickname":null,"remark":null,"online":null}]""")
        vm.loadBlocks()
        awaitOnMainLooper { vm.blocks.value.size == 1 }

        g.answer("GET /ppim/friendship/blocks", "[]")
        vm.unblockFriend(8)
        awaitOnMainLooper { vm.blocks.value.isEmpty() }
        assertTrue(g.take("POST /ppim/friendship/unblock").contains("\"user_id\":8"))
    }
}

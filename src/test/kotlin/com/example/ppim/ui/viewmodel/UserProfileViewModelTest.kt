package com.example.ppim.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.repository.DefaultProfileRepository
import com.example.ppim.domain.profile.ProfileUiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's profile (J33) through UserProfileViewModel, ProfileRepository, FriendRepository and ChatRepository. */
@RunWith(RobolectricTestRunner::class)
class UserProfileViewModelTest {
    private val g = FriendsTestGraph()

    @After
    fun tearDown() = g.close()

    private fun vm(origin: String, owner: Int = 7) = UserProfileViewModel(
        SavedStateHandle(mapOf("ownerAccountId" to owner, "userId" to 8, "requestId" to "r1", "origin" to origin)),
        DefaultProfileRepository(g.factory), g.friends, g.chat, g.accounts, ConfigManager(g.context)
    ).apply { initialize(null) }

    private val friend = """{"id":8,"username":"u8","nickname":"n8","remark":null,"is_friend":true,"sex":2,"online":true,
        "last_seen":null,"avatar_storage_key":null,"description":"d","recent_dynamic_posts":[{"id":"p1","title":"t"}]}"""

    @Test
    fun aFriendsProfileShowsItsInfoAndTakesRemarkChatAndDelete() {
        g.answer("GET /ppim/user/profile", friend)
        val vm = vm("friend")
        awaitOnMainLooper { vm.uiState.value is ProfileUiState.Content }
        val content = vm.uiState.value as ProfileUiState.Content
        assertEquals(listOf("n8", "p1"), listOf(content.profile.displayName, content.profile.recentDynamicPosts!!.single().id))
        assertTrue(content.capabilities.canStartChat && content.capabilities.canEditRemark && content.profile.online == true)

        g.answer("GET /ppim/user/profile", friend.replace("\"remark\":null", "\"remark\":\"老八\""))
        vm.setFriendRemark(8, "老八", onSuccess = {}, onError = {})
        awaitOnMainLooper { (vm.uiState.value as? ProfileUiState.Content)?.profile?.displayName == "老八" }
        assertTrue(g.take("POST /ppim/friendship/remark_set").contains("老八"))

        g.answer("POST /ppim/conversations/start_conv", """{"id":31,"conv_type":0,"name":"n8","peer_id":8,"group_id":null,"last_msg_preview":null,"last_msg_time":null,"last_msg_id":null,"unread_count":0,"is_pinned":false}""")
        var opened: Pair<Int, Int>? = null
        vm.startChat(8, onNavigate = { c, t -> opened = c to t }, onError = {})
        awaitOnMainLooper { opened != null }
        assertEquals(31 to 0, opened)

        var deleted = false
        vm.deleteFriend(8, onSuccess = { deleted = true }, onError = {})
        awaitOnMainLooper { deleted }
        assertTrue(g.take("POST /ppim/friendship/delete").contains("\"user_id\":8"))
    }

    /** A deactivated account shows none of its own fields and offers nothing. */
    @Test
    fun aDeactivatedFriendShowsNoPersonalFields() {
        g.answer("GET /ppim/user/profile", friend.replace("\"sex\":2", "\"sex\":2,\"is_deactivated\":true"))
        val vm = vm("friend")
        awaitOnMainLooper { vm.uiState.value is ProfileUiState.Content }
        val content = vm.uiState.value as ProfileUiState.Content
        assertEquals(listOf<Any?>("账号已注销", null, null, null), listOf(content.profile.nickname, content.profile.sex, content.profile.description, content.profile.recentDynamicPosts))
        assertFalse(content.capabilities.canStartChat || content.capabilities.canEditRemark || content.capabilities.canBlock)
    }

    @Test
    fun aProfileOpenedUnderAnotherAccountOrRefusedByTheServerOffersNoRetry() {
        assertEquals(ProfileUiState.Error("账号已切换，请重新进入资料页", canRetry = false), vm("friend", owner = 9).uiState.value)

        g.answer("GET /ppim/user/profile", code = 200012)
        val refused = vm("friend")
        awaitOnMainLooper { refused.uiState.value is ProfileUiState.NotFound }
        g.answer("GET /ppim/user/profile", code = 500)
        val failed = vm("friend")
        awaitOnMainLooper { failed.uiState.value is ProfileUiState.Error }
        assertEquals(ProfileUiState.Error("m500", canRetry = true), failed.uiState.value)
    }
}

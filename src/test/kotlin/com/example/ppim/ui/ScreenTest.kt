/*
 * Checks that Screen destinations build route strings by placing each argument in its path or
 * query slot, in order, and that createRoute refuses arguments it cannot encode.
 */
package com.example.ppim.ui

import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ScreenTest {
    private val requestId = "123e4567-e89b-12d3-a456-426614174000"

    @Test
    fun chatRouteIsBuiltOnlyFromValidParts() {
        // Arguments are checked before the string is built. The test refuses 0 as the first number
        // and 3 as the second. It accepts 1 and 2 for the second.
        assertEquals("chat/5/1/$requestId", Screen.Chat.createRoute(5, 1, requestId))
        assertThrows(IllegalArgumentException::class.java) { Screen.Chat.createRoute(0, 1, requestId) }
        assertThrows(IllegalArgumentException::class.java) { Screen.Chat.createRoute(5, 3, requestId) }
        // UUID.fromString accepts this short form; the route does not.
        assertThrows(IllegalArgumentException::class.java) { Screen.InConvSearch.createRoute(5, 1, "1-2-3-4-5") }
        // An upper-case request id is accepted. The result is compared in lower case, so the check
        // holds whether or not the id keeps its case.
        assertEquals("in_conv_search/5/2/$requestId", Screen.InConvSearch.createRoute(5, 2, requestId.uppercase()).lowercase())
    }

    @Test
    fun optionalArgumentsFillTheRoutePattern() {
        val request = ProfileNavigationRequest(requestId, ownerAccountId = 1, userId = 2, origin = ProfileOrigin.SELF)
        // No group is given here, so the query carries groupId=-1 and the relationship the request
        // holds by default.
        assertEquals(
            "friend_profile/1/2/${ProfileOrigin.SELF.wireValue}/$requestId?groupId=-1&relationship=${request.relationship.wireValue}",
            Screen.FriendProfile.createRoute(request)
        )
        assertEquals("new_friends/0", Screen.NewFriends.createRoute())
        assertEquals("create_notice/g1", Screen.CreateNotice.createRoute("g1"))
        assertEquals("create_notice/g1?noticeId=7", Screen.CreateNotice.createRoute("g1", 7))
        assertEquals("forward_message/a,b", Screen.ForwardMessage.createRoute(listOf("a", "b")))
    }
}

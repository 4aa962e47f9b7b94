/*
 * Defines the app's navigation destinations as singleton objects, each carrying a route pattern
 * whose {name} placeholders mark its arguments. Destinations that take arguments expose
 * createRoute, which fills the placeholders in the same order as the pattern. Chat, InConvSearch
 * and ChallengeVerify check their inputs with require first, so invalid values throw
 * IllegalArgumentException instead of producing a route.
 */
package com.example.ppim.ui

import com.example.ppim.domain.navigation.NavigationRequestValidator
import com.example.ppim.domain.profile.ProfileNavigationRequest

/**
 * route is the pattern, not a concrete path; for screens with arguments, navigate with the string
 * that createRoute returns.
 */
sealed class Screen(val route: String) {
    object Login : Screen("login")
    object AccountSwitch : Screen("account_switch")
    object Register : Screen("register")
    object Main : Screen("main")

    object ChallengeVerify : Screen("challenge_verify/{requestId}") {
        fun createRoute(requestId: String): String {
            // NavigationRequestValidator checks the request id, and a rejected id throws before
            // any string is built.
            require(NavigationRequestValidator.isValidRequestId(requestId))
            return "challenge_verify/$requestId"
        }
    }

    object Chat : Screen("chat/{convId}/{convType}/{requestId}") {
        fun createRoute(convId: Int, convType: Int, requestId: String): String {
            // The checks run in order, so convId 0 throws before the type or request id is
            // examined; only positive ids pass.
            require(convId > 0)
            require(NavigationRequestValidator.isValidConversationType(convType))
            require(NavigationRequestValidator.isValidRequestId(requestId))
            return "chat/$convId/$convType/$requestId"
        }
    }

    object InConvSearch : Screen("in_conv_search/{convId}/{convType}/{requestId}") {
        /**
         * Uses the same checks and segment order as Chat.createRoute, so both screens accept the
         * same argument triples.
         */
        fun createRoute(convId: Int, convType: Int, requestId: String): String {
            require(convId > 0)
            require(NavigationRequestValidator.isValidConversationType(convType))
            require(NavigationRequestValidator.isValidRequestId(requestId))
            return "in_conv_search/$convId/$convType/$requestId"
        }
    }

    object GroupRequests : Screen("group_requests")

    object Groups : Screen("groups")

    object InviteToGroup : Screen("invite_to_group/{groupId}") {
        /**
         * groupId is inserted as given, with no validation.
         */
        fun createRoute(groupId: String) = "invite_to_group/$groupId"
    }

    object CreateGroup : Screen("create_group")

    object QrScanner : Screen("qr_scanner")

    /**
     * groupId and relationship are query arguments; the other four values are required path
     * segments.
     */
    object FriendProfile : Screen(
        "friend_profile/{ownerAccountId}/{userId}/{origin}/{requestId}" +
            "?groupId={groupId}&relationship={relationship}"
    ) {
        fun createRoute(request: ProfileNavigationRequest): String {
            // A missing group is encoded as -1 in the route
            val groupId = request.groupId ?: -1
            // Origin and relationship are written through wireValue, so the route carries those
            // wire strings rather than enum names.
            return "friend_profile/${request.ownerAccountId}/" +
                "${request.userId}/${request.origin.wireValue}/${request.requestId}" +
                "?groupId=$groupId&relationship=${request.relationship.wireValue}"
        }
    }

    object PrivacySettings : Screen("privacy_settings")

    object ForgotPassword : Screen("forgot_password")

    object ForgotPasswordByQuestion : Screen("forgot_password_by_question")

    object MyQrCode : Screen("my_qrcode")

    object AddFriend : Screen("add_friend")


    object NewFriends : Screen("new_friends/{initialTab}") {
        /**
         * Calling it with no argument gives new_friends/0.
         */
        fun createRoute(initialTab: Int = 0) = "new_friends/$initialTab"
    }

    object Blacklist : Screen("blacklist")

    object PreLoginFeedback : Screen("pre_login_feedback")

    object StorageManagement : Screen("storage_management")

    object Favorites : Screen("favorites")

    object FavoriteDetail : Screen("favorite_detail/{favoriteId}") {
        fun createRoute(favoriteId: String) = "favorite_detail/$favoriteId"
    }

    object MessageDetail : Screen("message_detail/{messageId}") {
        fun createRoute(messageId: String) = "message_detail/$messageId"
    }

    object ChatDetail : Screen("chat_detail/{convId}/{convType}") {
        /**
         * Unlike in Chat, convId is a String here, and neither argument is checked.
         */
        fun createRoute(convId: String, convType: Int) = "chat_detail/$convId/$convType"
    }

    object BindPhone : Screen("bind_phone")

    object ChangePhone : Screen("change_phone")

    object About : Screen("about")

    object EditProfile : Screen("edit_profile")

    object CreateNotice : Screen("create_notice/{groupId}?noticeId={noticeId}") {
        /**
         * A null noticeId drops the query entirely: ("g1", null) gives create_notice/g1, while
         * ("g1", 7) gives create_notice/g1?noticeId=7.
         */
        fun createRoute(groupId: String, noticeId: Int? = null) =
            "create_notice/$groupId" + (noticeId?.let { "?noticeId=$it" } ?: "")
    }

    object ForwardMessage : Screen("forward_message/{messageIds}") {
        /**
         * All ids share one path segment, joined by commas: ["a","b"] gives forward_message/a,b,
         * and an empty list gives forward_message/ with nothing after it.
         */
        fun createRoute(messageIds: List<String>) =
            "forward_message/${messageIds.joinToString(",")}"
    }

    object GroupDetail : Screen("group_detail/{groupId}") {
        fun createRoute(groupId: String) = "group_detail/$groupId"
    }

    object GroupSettings : Screen("group_settings/{groupId}") {
        fun createRoute(groupId: String) = "group_settings/$groupId"
    }

    object GroupMembers : Screen("group_members/{groupId}") {
        fun createRoute(groupId: String) = "group_members/$groupId"
    }

    object SearchPublicGroup : Screen("search_public_group")

    object GroupNotices : Screen("group_notices/{groupId}") {
        fun createRoute(groupId: String) = "group_notices/$groupId"
    }

    object GroupPolicy : Screen("group_policy/{groupId}") {
        fun createRoute(groupId: String) = "group_policy/$groupId"
    }

    object AccountSecurity : Screen("account_security")

    object DynamicPostPublish : Screen("dynamic_post_publish")

    object DynamicPostDetail : Screen("dynamic_post_detail/{dynamicPostId}") {
        fun createRoute(dynamicPostId: String) = "dynamic_post_detail/$dynamicPostId"
    }

    object UserDynamicPosts : Screen("user_dynamic_posts/{userId}") {
        /**
         * The Long id is written in decimal, so 42 gives user_dynamic_posts/42.
         */
        fun createRoute(userId: Long) = "user_dynamic_posts/$userId"
    }

    object DynamicPostInteractions : Screen("dynamic_post_interactions")
}

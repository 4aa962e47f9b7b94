/*
 * Sealed set of navigation requests the main screen can emit; since the hierarchy is sealed, a
 * `when` expression over it must handle every case, so adding one forces each such `when` to be
 * updated.
 */
package com.example.ppim.ui.screen

import com.example.ppim.domain.profile.ProfileNavigationRequest

/**
 * 主页面导航事件。
 */
sealed class MainNavigationEvent {
    /**
     * A data object has a single instance and prints just its name, e.g. "MyProfile".
     */
    data object MyProfile : MainNavigationEvent()
    data object MyQrCode : MainNavigationEvent()
    data class FriendProfile(val request: ProfileNavigationRequest) : MainNavigationEvent()
    data object AddFriend : MainNavigationEvent()
    data object QrScanner : MainNavigationEvent()
    /**
     * Defaults to 0, so NewFriends() equals NewFriends(0).
     */
    data class NewFriends(val initialTab: Int = 0) : MainNavigationEvent()
    data object GroupList : MainNavigationEvent()
    data object CreateGroup : MainNavigationEvent()
    data object Favorites : MainNavigationEvent()
    /**
     * Both trailing fields default to null, so a plain open needs only convId, type and title.
     */
    data class ConversationClick(
        val convId: String,
        val type: Int,
        val title: String,
        val targetMessageId: String? = null,
        val highlightKeyword: String? = null
    ) : MainNavigationEvent()
    /**
     * Unlike ConversationClick, all fields are required here.
     */
    data class InConvSearchClick(
        val convId: String,
        val convType: Int,
        val keyword: String
    ) : MainNavigationEvent()
    data object SwitchAccount : MainNavigationEvent()
    data object Logout : MainNavigationEvent()
    data object PrivacySettings : MainNavigationEvent()
    data object AccountSecurity : MainNavigationEvent()
    data object DynamicPostPublish : MainNavigationEvent()
    data object DynamicPostInteractions : MainNavigationEvent()
    data object Blacklist : MainNavigationEvent()
    data object StorageManagement : MainNavigationEvent()
    data class DynamicPostDetail(val dynamicPostId: String) : MainNavigationEvent()
    data object About : MainNavigationEvent()
}

/*
 * Enumerates access levels that capabilitiesFor turns into allowed profile actions.
 */
package com.example.ppim.domain.profile

enum class ProfileAccessLevel {
    SELF,
    FRIEND_FULL,
    GROUP_FULL,
    PUBLIC_PREVIEW,
    BLOCKED
}

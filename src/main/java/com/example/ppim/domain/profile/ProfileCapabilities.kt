/*
 * Flags for profile actions; all default to false, so ProfileCapabilities() permits none of them.
 */
package com.example.ppim.domain.profile

data class ProfileCapabilities(
    val canEditSelf: Boolean = false,
    val canStartChat: Boolean = false,
    val canAddFriend: Boolean = false,
    val canEditRemark: Boolean = false,
    val canBlock: Boolean = false,
    val canViewDynamics: Boolean = false
)

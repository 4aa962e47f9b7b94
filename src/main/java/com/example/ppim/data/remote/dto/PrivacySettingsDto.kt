/*
 * Carries three privacy settings: two integer codes and one boolean flag.
 */
package com.example.ppim.data.remote.dto

data class PrivacySettingsDto(
    val find_me_method: Int,
    val allow_group_invite_from_friends: Int,
    val allow_multi_device_online: Boolean,
)

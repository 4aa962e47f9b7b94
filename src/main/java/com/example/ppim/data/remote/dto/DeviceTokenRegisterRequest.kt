/*
 * Carries a token registration_id with a platform code, device id, optional app version and call
 * push capability.
 */
package com.example.ppim.data.remote.dto

data class DeviceTokenRegisterRequest(
    val registration_id: String,
    val platform: Int,
    val device_id: String,
    val app_version: String? = null,
    val call_push_capable: Boolean
)

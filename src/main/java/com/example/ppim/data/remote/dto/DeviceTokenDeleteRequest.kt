/*
 * Holds the single registration_id sent when deleting a device token.
 */
package com.example.ppim.data.remote.dto

data class DeviceTokenDeleteRequest(
    val registration_id: String
)

/*
 * Request body holding one device key under the property name device_key.
 */
package com.example.ppim.data.remote.dto

data class AddTrustedDeviceRequest(
    val device_key: String
)

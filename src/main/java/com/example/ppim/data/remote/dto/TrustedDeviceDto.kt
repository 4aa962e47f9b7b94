/*
 * Describes one trusted device; only device_key and trusted_at are non-null.
 */
package com.example.ppim.data.remote.dto

data class TrustedDeviceDto(
    val device_key: String,
    val device_model: String?,
    val platform: String?,
    val city: String?,
    val trusted_at: Long
)

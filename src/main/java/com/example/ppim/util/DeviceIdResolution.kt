/*
 * Pairs a resolved device id with whether it still needs saving.
 */
package com.example.ppim.util

data class DeviceIdResolution(
    val id: String,
    val shouldPersist: Boolean,
)

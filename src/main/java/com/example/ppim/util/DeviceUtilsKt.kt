/*
 * Chooses the device id: a non-blank persisted value is reused unsaved; otherwise a non-blank
 * androidId, else generate(), is returned marked for saving.
 */
@file:JvmName("DeviceUtilsKt")

package com.example.ppim.util

internal fun resolveDeviceId(
    persisted: String?,
    androidId: String?,
    generate: () -> String,
): DeviceIdResolution {
    persisted?.takeIf { it.isNotBlank() }?.let {
        return DeviceIdResolution(id = it, shouldPersist = false)
    }
    return DeviceIdResolution(
        id = androidId?.takeIf { it.isNotBlank() } ?: generate(),
        shouldPersist = true,
    )
}

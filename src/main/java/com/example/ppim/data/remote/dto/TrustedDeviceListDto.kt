/*
 * Wraps a list of TrustedDeviceDto records in a single items field.
 */
package com.example.ppim.data.remote.dto

data class TrustedDeviceListDto(
    val items: List<TrustedDeviceDto>
)

/*
 * One page of login devices, with a cursor for the next page.
 */
package com.example.ppim.data.remote.dto

data class LoginDevicesResponse(
    val items: List<LoginDeviceDto>,
    val has_more: Boolean,
    val next_cursor: Int?
)

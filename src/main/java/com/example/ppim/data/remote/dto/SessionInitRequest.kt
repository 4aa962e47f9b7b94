/*
 * Carries only a non-null device_id.
 */
package com.example.ppim.data.remote.dto

data class SessionInitRequest(val device_id: String)

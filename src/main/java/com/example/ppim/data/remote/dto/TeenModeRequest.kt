/*
 * Teen mode toggle request, where enable sets the state and sms_code defaults to null.
 */
package com.example.ppim.data.remote.dto

data class TeenModeRequest(
    val enable: Boolean,
    val sms_code: String? = null
)

/*
 * Pairs a call_id string with an action string, both required and without defaults.
 */
package com.example.ppim.data.remote.dto

data class CallActionRequest(
    val call_id: String,
    val action: String,
)

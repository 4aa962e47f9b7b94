/*
 * Wraps a single non-null call_id string and has no other fields.
 */
package com.example.ppim.data.remote.dto

data class CallTokenRequest(
    val call_id: String
)

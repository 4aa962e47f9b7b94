/*
 * Holds a session_id, a session_key and an integer ttl, all required and non-null.
 */
package com.example.ppim.data.remote.dto

data class SessionInitData(
    val session_id: String,
    val session_key: String,
    val ttl: Int
)

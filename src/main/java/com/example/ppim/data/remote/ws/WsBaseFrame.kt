/*
 * Minimal frame shape: a type and an optional sequence number.
 */
package com.example.ppim.data.remote.ws

data class WsBaseFrame(
    val type: Int,
    val seq: Long? = null,
)

/*
 * Holds one required ticket string, the only field of this response.
 */
package com.example.ppim.data.remote.dto

data class WsTicketResponse(
    val ticket: String
)

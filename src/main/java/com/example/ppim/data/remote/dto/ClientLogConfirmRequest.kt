/*
 * Request body carrying only the client_log_id of one client log entry.
 */
package com.example.ppim.data.remote.dto

data class ClientLogConfirmRequest(
    val client_log_id: String
)

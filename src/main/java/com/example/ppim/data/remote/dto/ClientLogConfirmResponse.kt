package com.example.ppim.data.remote.dto

/**
 * id is the confirmed log id; a null or blank id counts as not confirmed.
 */
data class ClientLogConfirmResponse(
    val id: String?
)

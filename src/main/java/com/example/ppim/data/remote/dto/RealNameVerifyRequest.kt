/*
 * Pairs a real name with an ID card number for verification.
 */
package com.example.ppim.data.remote.dto

data class RealNameVerifyRequest(
    val real_name: String,
    val id_card: String
)

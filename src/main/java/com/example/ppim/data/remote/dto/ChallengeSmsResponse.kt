/*
 * Pairs a phone string with an integer expires_in value, both non-null.
 */
package com.example.ppim.data.remote.dto

data class ChallengeSmsResponse(
    val phone: String,
    val expires_in: Int
)

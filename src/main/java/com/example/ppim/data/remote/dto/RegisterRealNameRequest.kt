/*
 * Binds a real name and ID card to a registration token.
 */
package com.example.ppim.data.remote.dto

data class RegisterRealNameRequest(
    val register_token: String,
    val real_name: String,
    val id_card: String
)

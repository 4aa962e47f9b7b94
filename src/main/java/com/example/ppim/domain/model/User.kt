/*
 * Holds a user's profile fields, with optional sex, birthday and description.
 */
package com.example.ppim.domain.model

data class User(
    val id: String,
    val username: String,
    val nickname: String,
    val avatarStorage: String?,
    val sex: Int? = null,
    val birthday: String? = null,
    val description: String? = null
)

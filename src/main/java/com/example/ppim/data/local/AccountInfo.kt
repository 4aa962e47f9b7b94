/*
 * Carries one account's id, token and profile fields; only id, token, username and nickname are
 * required, and the rest default to null or zero.
 */
package com.example.ppim.data.local

data class AccountInfo(
    val userId: Int,
    val token: String,
    val username: String,
    val nickname: String,
    val avatarStorageKey: String? = null,
    val phone: String? = null,
    val sex: Int = 0,
    val birthday: String? = null,
    val description: String? = null,
    val dynamicPostEnabled: Boolean? = null
)

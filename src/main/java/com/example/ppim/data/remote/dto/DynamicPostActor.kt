/*
 * Holds a user_id with a name that defaults to empty and an optional avatar.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostActor(
    val user_id: Long,
    val name: String = "",
    val avatar: String? = null
)

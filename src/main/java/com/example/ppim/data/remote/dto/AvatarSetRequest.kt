/*
 * Holds the single integer file_id sent when setting an avatar.
 */
package com.example.ppim.data.remote.dto

data class AvatarSetRequest(
    val file_id: Int
)

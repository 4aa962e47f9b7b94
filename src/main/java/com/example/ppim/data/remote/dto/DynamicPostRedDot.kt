/*
 * Unread state for posts, where absent fields fall back to false and zero.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostRedDot(
    val has_unread: Boolean = false,
    val unread_interaction_count: Long = 0
)

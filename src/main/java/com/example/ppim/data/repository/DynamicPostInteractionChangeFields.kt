/*
 * Holds two nullable interaction values for a dynamic post: a liked flag and a comment id.
 */
package com.example.ppim.data.repository

data class DynamicPostInteractionChangeFields(
    val liked: Boolean?,
    val commentId: String?
)

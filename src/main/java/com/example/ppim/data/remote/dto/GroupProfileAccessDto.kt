/*
 * Describes a group profile access decision, with every field optional and possibly null.
 */
package com.example.ppim.data.remote.dto

data class GroupProfileAccessDto(
    val context: String? = null,
    val level: String? = null,
    val via: String? = null,
    val allowed: Boolean? = null,
    val reason: String? = null,
)

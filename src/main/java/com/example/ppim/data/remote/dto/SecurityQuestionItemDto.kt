/*
 * Holds one question with its answer and an optional hint, and carries no sort_order.
 */
package com.example.ppim.data.remote.dto

data class SecurityQuestionItemDto(
    val question: String,
    val answer: String,
    val hint: String? = null
)

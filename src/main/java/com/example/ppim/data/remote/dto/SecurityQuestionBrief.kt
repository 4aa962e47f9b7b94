/*
 * Holds a question's text and sort_order, with hint defaulting to null when not given.
 */
package com.example.ppim.data.remote.dto

data class SecurityQuestionBrief(
    val sort_order: Int,
    val question: String,
    val hint: String? = null
)

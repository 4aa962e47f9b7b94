/*
 * Pairs an answer string with the sort_order of the question it answers.
 */
package com.example.ppim.data.remote.dto

data class SecurityQuestionAnswerDto(
    val sort_order: Int,
    val answer: String
)

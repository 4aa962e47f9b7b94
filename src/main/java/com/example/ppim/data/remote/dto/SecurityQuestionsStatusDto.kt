/*
 * Pairs a count with a list of question briefs, and count is a separate field rather than derived
 * from the list's size.
 */
package com.example.ppim.data.remote.dto

data class SecurityQuestionsStatusDto(
    val count: Int,
    val questions: List<SecurityQuestionBriefDto>
)

/*
 * Holds one security question, its display order and an optional hint.
 */
package com.example.ppim.domain.navigation

data class ChallengeQuestionPayload(
    val sortOrder: Int,
    val question: String,
    val hint: String? = null
)

/*
 * Has the same fields as SecurityQuestionBrief, but hint has no default, so callers must pass it,
 * possibly as null.
 */
package com.example.ppim.data.remote.dto

data class SecurityQuestionBriefDto(
    val sort_order: Int,
    val question: String,
    val hint: String?
)

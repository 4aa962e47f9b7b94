/*
 * Checks a feedback description after trimming, returning the trimmed text or a user-facing error.
 */
@file:JvmName("PreLoginFeedbackDescriptionKt")

package com.example.ppim.data.repository

const val PRE_LOGIN_FEEDBACK_MAX_DESCRIPTION_BYTES = 1_000

fun validatePreLoginFeedbackDescription(raw: String): Result<String> {
    val description = raw.trim()
    if (description.isEmpty()) return Result.failure(IllegalArgumentException("请填写问题描述"))
    // The limit counts UTF-8 bytes, not characters, so 334 three-byte Chinese characters (1002
    // bytes) are rejected.
    if (description.toByteArray().size > PRE_LOGIN_FEEDBACK_MAX_DESCRIPTION_BYTES) {
        return Result.failure(IllegalArgumentException("问题描述过长，请适当精简"))
    }
    return Result.success(description)
}

/*
 * Carries an SMS code or a password, and both may be left null.
 */
package com.example.ppim.data.remote.dto

data class DeleteSecurityQuestionsRequest(
    val sms_code: String? = null,
    val password: String? = null,
)

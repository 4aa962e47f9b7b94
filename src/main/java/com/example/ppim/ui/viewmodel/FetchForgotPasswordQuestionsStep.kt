package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto

/** Receiver-scoped helper for AuthViewModel. */
internal class FetchForgotPasswordQuestionsStep(
    private val model: AuthViewModel,
) {
    fun run(status: SecurityQuestionsStatusDto) {
        val current = model._forgotByQuestionState.value
        // A null question list maps to empty, so the state still advances.
        val briefs = status.questions?.map { brief ->
            SecurityQuestionBrief(
                sort_order = brief.sort_order,
                question = brief.question,
                hint = brief.hint,
            )
        } ?: emptyList()
        // Moves to step 2, closes the accepted captcha's dialog and drops loading and failure flags;
        // other fields carry over.
        model._forgotByQuestionState.value = current.copy(
            step = 2,
            showCaptchaDialog = false,
            isLoading = false,
            questions = briefs,
            error = null,
        )
    }
}
